/*
 * Reads one track dict element of a property-list XML document into its ID, name, file location,
 * bit rate and total time, pairing each key element with the element that follows it.
 */
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**************************************************************************** 
 * Class fills track description
 * 
 ******************************************************************************/
class iTunesMp3
{
	public String name = "";
	public int id = 0;
	public String path = "";
	public String title = "";
	public long duration = 0;
	public int bitrate = 0;
	
	iTunesMp3(Node dict)
	{
		Vector<Node> tags = new Vector<Node>();

		NodeList childNodes = dict.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++)
		{
			Node childNode = childNodes.item(i);
			// Whitespace text nodes are dropped so keys sit at even indices and their values
			// directly after them.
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
				if (key.getTextContent().compareTo("Track ID") == 0)
				{
					id = new Integer(value.getTextContent()); 
				}
				if (key.getTextContent().compareTo("Name") == 0)
				{
					name = value.getTextContent(); 
				}
				
				if (key.getTextContent().compareTo("Location") == 0)
				{
					path = value.getTextContent(); 
				}
				if (key.getTextContent().compareTo("Bit Rate") == 0)
				{
					bitrate = new Integer(value.getTextContent());
				}
				if (key.getTextContent().compareTo("Total Time") == 0)
				{
					// Parsed through Integer, so text outside int range throws
					// NumberFormatException even though duration is a long.
					duration = new Integer(value.getTextContent());
				}
				// title receives the same Name text as name.
				if (key.getTextContent().compareTo("Name") == 0)
				{
					title = value.getTextContent();
				}
			}
		}
	}
}
