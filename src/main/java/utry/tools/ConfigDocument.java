/*
 * Holds one per-database output tree: a fresh empty DOM Document and a root node that later child
 * nodes are appended to. The root comes either from the constructor, which also attaches it to the
 * new document, or from appendNodeToDocument with isRoot true, which does not attach it.
 */
package utry.tools;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ConfigDocument {
	
	protected String dbtype;
	protected Document document;
	protected Node rootElement;

	public ConfigDocument(String type, Node root) throws ParserConfigurationException {
		this.dbtype = type;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		document = builder.newDocument();
		if (root != null) {
			this.rootElement = root;
			document.appendChild(rootElement);
		}
	}
	
	protected void appendNodeToDocument(Node tempNode, Boolean isRoot) {
		if (isRoot) {
			// The root keeps its own owner document, so children cloned from that same parsed
			// document can be appended to it.
			this.rootElement = tempNode;
		} else if (this.rootElement != null){
			this.rootElement.appendChild(tempNode);
		}
		
	}

	/**
	 * Returns the root node rather than the Document, so callers serialize only that subtree.
	 */
	public Node getDocument() {
		return this.rootElement;
	}

}
