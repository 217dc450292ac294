/**
 * PlayList matching a station only when m_playlistName equals the given name exactly.
 */
class iTunesPlaylist extends PlayList
{
	public iTunesPlaylist(String stationName) {
		super(stationName);
	}

	@Override
	public boolean compareName(String station) {
		if(m_playlistName.compareTo(station) == 0)
			return true;
		return false;
	}
}
