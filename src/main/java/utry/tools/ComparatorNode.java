/*
 * Orders DOM nodes for sorting. A null or non-element first argument sorts first, and a null or
 * non-element second one sorts last. Elements order by their id attribute string, and among equal
 * ids a node that has a dbtype attribute comes before one that lacks it.
 */
package utry.tools;

import java.util.Comparator;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ComparatorNode implements Comparator {

	public int compare(Object o1, Object o2) {
		Node n1 = (Node) o1;
		Node n2 = (Node) o2;
		if (n1 == null || n1.getNodeType() != Node.ELEMENT_NODE) {
			return -1;
		}
		if (n2 == null || n2.getNodeType() != Node.ELEMENT_NODE) {
			return 1;
		}
		NamedNodeMap n1Attributes = n1.getAttributes();
		NamedNodeMap n2Attributes = n2.getAttributes();
		// cache and cache-ref have no id; a missing id counts as an empty one.
		String n1ID = n1Attributes.getNamedItem("id") == null ? "" : n1Attributes.getNamedItem("id").getNodeValue();
		String n2ID = n2Attributes.getNamedItem("id") == null ? "" : n2Attributes.getNamedItem("id").getNodeValue();
		int idCompare = n1ID.compareTo(n2ID);
		if (idCompare == 0) {
			Node n1Type = n1Attributes.getNamedItem("dbtype");
			Node n2Type = n2Attributes.getNamedItem("dbtype");
			// For equal ids, only the presence of dbtype counts, never its value. For example,
			// oracle and mysql variants of id "find" tie, while either one sorts before a generic
			// "find".
			if (n1Type == null && n2Type == null) {
				return 0;
			} else if (n1Type == null){
				return 1;
			} else if (n2Type == null) {
				return -1;
			} else {
				return 0;
			}
		} else {
			return idCompare;
		}
	}

}
