import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads one plist dict of a playlist. Its element children alternate between a key and its value.
 */
class TempiTunesPlayList
{
	public String name = "";
	public String location = "";
	public int id = 0;
	Vector<String> trackIDs = new Vector<String>();
	
	TempiTunesPlayList(Node nNode)
	{
		Vector<Node> tags = new Vector<Node>();

		NodeList fNodes = nNode.getChildNodes();
		// Text nodes are dropped so that keys land on even indexes and values on odd ones.
		for (int i = 0; i < fNodes.getLength(); i++)
		{
			Node fNode = fNodes.item(i);
			if (fNode.getNodeName().compareTo("#text")!= 0)
			{
				tags.add(fNodes.item(i));
			}
		}

		for (int i = 0; i < tags.size(); i+=2)
		{
			Node key = tags.get(i);
			Node value = tags.get(i+1);
			if (key.getNodeName().compareTo("key") == 0)
			{
				if (key.getTextContent().compareTo("Name") == 0)
				{
					name = value.getTextContent(); 
				}
				
				if (key.getTextContent().compareTo("Location") == 0)
				{
					location = value.getTextContent(); 
				}
				if (key.getTextContent().compareTo("Playlist ID") == 0)
				{
					// Throws NumberFormatException on non-numeric text.
					id = new Integer(value.getTextContent()); 
				}
				if (key.getTextContent().compareTo("Playlist Items") == 0)
				{
					NodeList gNodes = value.getChildNodes();
					for(int h=0;h<gNodes.getLength(); h++)
					{
						// Each dict in the Playlist Items array adds the text of its integer
						// children to trackIDs, kept as strings.
						if (gNodes.item(h).getNodeName().compareTo("dict") == 0)
						{
							Node iNode = gNodes.item(h).getFirstChild();
							while(iNode!=null)
							{
								if (iNode.getNodeName().compareTo("integer") == 0)
								{
									String trackID = iNode.getTextContent();
									trackIDs.add(trackID);
								}
								
								iNode = iNode.getNextSibling();
							}
						}
					}
				}
			}
		}
	}
}
