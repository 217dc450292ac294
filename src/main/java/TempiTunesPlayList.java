/*
 * Reads one playlist dict element of a property-list XML document into its name, location, numeric
 * playlist ID and the ordered list of track ID strings it refers to.
 */
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class TempiTunesPlayList
{
	public String name = "";
	public String location = "";
	public int id = 0;
	Vector<String> trackIDs = new Vector<String>();
	
	TempiTunesPlayList(Node dict)
	{
		Vector<Node> tags = new Vector<Node>();

		NodeList childNodes = dict.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++)
		{
			Node childNode = childNodes.item(i);
			// Whitespace text nodes are skipped so the remaining elements alternate: a key at each
			// even index, its value right after it.
			if (childNode.getNodeName().compareTo("#text")!= 0)
			{
				tags.add(childNodes.item(i));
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
					// Parsed as an int; non-numeric text throws NumberFormatException.
					id = new Integer(value.getTextContent()); 
				}
				// The value is an array of dicts; each integer element inside them adds its text
				// as a track ID, in document order, with duplicates kept.
				if (key.getTextContent().compareTo("Playlist Items") == 0)
				{
					NodeList itemNodes = value.getChildNodes();
					for(int h=0;h<itemNodes.getLength(); h++)
					{
						if (itemNodes.item(h).getNodeName().compareTo("dict") == 0)
						{
							Node itemChild = itemNodes.item(h).getFirstChild();
							while(itemChild!=null)
							{
								if (itemChild.getNodeName().compareTo("integer") == 0)
								{
									String trackID = itemChild.getTextContent();
									trackIDs.add(trackID);
								}
								
								itemChild = itemChild.getNextSibling();
							}
						}
					}
				}
			}
		}
	}
}
