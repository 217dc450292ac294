/**
 * Holds one channel's settings as public fields that ChannelGrid reads and formats, and clone()
 * copies every field into a new instance.
 */
public class ChannelSetings
{
	public String nameCh;
	public String pathToPlaylist;
	public String start;
	public String stop;
	public boolean shufle;
	public boolean repeat;
	public String multicastIP;
	public String port;
	public String bufferSize;
	public int iTunes;
	/**
	 * ChannelGrid reads these as 0–6 starting at Sunday, with -1 meaning no day.
	 */
	public int dayOfWeekStart;
	public int dayOfWeekStop;

	public ChannelSetings clone()
	{
		ChannelSetings c = new ChannelSetings();
		c.nameCh = this.nameCh;
		c.pathToPlaylist = this.pathToPlaylist;
		c.start = this.start;
		c.stop = this.stop;
		c.shufle = this.shufle;
		c.repeat = this.repeat;
		c.multicastIP = this.multicastIP;
		c.port = this.port;
		c.bufferSize = this.bufferSize;
		c.iTunes = this.iTunes;
		c.dayOfWeekStart= this.dayOfWeekStart;
		c.dayOfWeekStop= this.dayOfWeekStop;
		return c;
	}
}
