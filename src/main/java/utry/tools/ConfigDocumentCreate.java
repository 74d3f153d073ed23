/*
 * Splits one mapper's nodes into one output tree per database type in the static dBTypes array.
 * CreateDocument builds an empty ConfigDocument per type. appendRootToDocument must run next,
 * since children are dropped until a root exists. appendNodeToElement then routes each node by id
 * and dbtype, and appendResult records per id which types already received one, so only the first
 * node per id and type is kept. clearAppendResult resets that record, and getTargetDocument
 * returns each type's root.
 */
package utry.tools;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ConfigDocumentCreate {

	protected Map<String, ConfigDocument> targetDocument;
	protected Map<String, Map<String, Boolean>> appendResult;
	/**
	 * Shared by every instance: setdBTypes changes the documents and per-id records built
	 * afterwards.
	 */
	protected static String[] dBTypes = {"sqlserver", "oracle", "mysql"};

	public static String[] getdBTypes() {
		return dBTypes;
	}

	public static void setdBTypes(String[] dBTypes) {
		ConfigDocumentCreate.dBTypes = dBTypes;
	}
	
	public static ConfigDocumentCreate CreateDocument() throws ParserConfigurationException {
		ConfigDocumentCreate newList = new ConfigDocumentCreate();
		newList.targetDocument = new HashMap<String, ConfigDocument>();
		newList.appendResult = new HashMap<String, Map<String, Boolean>>();
		for (String dbtype : ConfigDocumentCreate.getdBTypes()) {
			newList.targetDocument.put(dbtype, new ConfigDocument(dbtype, null));
		}
		return newList;
	}
	
	public void appendRootToDocument(Element root) {
		for (ConfigDocument doc : this.targetDocument.values()) {
			// A shallow clone copies the mapper element with its attributes but no children, so
			// each type starts from an empty mapper.
			Node newRoot = root.cloneNode(false);
			doc.appendNodeToDocument(newRoot, true);
		}
	}
	
	public void appendNodeToElement(Node tempNode) {
		NamedNodeMap attributes = tempNode.getAttributes();
		Node idNode = attributes.getNamedItem("id");
		Node dbtypeNode = attributes.getNamedItem("dbtype");
		String id = idNode == null ? "" : idNode.getNodeValue();
		// Lowercasing lets dbtype="Oracle" match the "oracle" entry.
		String dbtype = (dbtypeNode == null ? "" : dbtypeNode.getNodeValue()).toLowerCase();
		// cache and cache-ref never have an id, so their element name stands in for it.
		if (idNode == null && ("cache".equals(tempNode.getNodeName()) || "cache-ref".equals(tempNode.getNodeName()))) {
			id = tempNode.getNodeName();
		}
		// Other nodes without an id attribute, or with an empty one, are never copied.
		if (id == null || id.isEmpty()) {
			return;
		}
		// Example with nodes sorted as [find with dbtype oracle, generic find]: the first marks
		// oracle true, so the generic one goes only into sqlserver and mysql.
		Map<String, Boolean> singleResult = this.getAppendResultByID(id);
		// a node without dbtype goes into every document that has no node with this id yet
		if (dbtype == null || dbtype.isEmpty()) {
			for (String ctype : ConfigDocumentCreate.getdBTypes()) {
				// Each key exists here because getAppendResultByID filled the record from the same
				// array.
				boolean isAppend = singleResult.get(ctype);
				if (isAppend) {
					continue;
				}
				Node newNode = tempNode.cloneNode(true);
				this.appendIntoSingleDocument(singleResult, newNode, ctype);
			}
			return;
		}
		// A dbtype missing from dBTypes, for example "db2", has no entry, and the node is skipped.
		if (!singleResult.containsKey(dbtype)) {
			return;
		}
		boolean isAppend = singleResult.get(dbtype);
		if (isAppend){
			return;
		}
		Node newNode = tempNode.cloneNode(true);
		// The copy loses its dbtype attribute, so the output holds a plain node.
		newNode.getAttributes().removeNamedItem("dbtype");
		this.appendIntoSingleDocument(singleResult, newNode, dbtype);
	}

	protected void appendIntoSingleDocument(
			Map<String, Boolean> singleResult, Node tempNode, String dbtype) {
		ConfigDocument cdocument = this.targetDocument.get(dbtype);
		cdocument.appendNodeToDocument(tempNode, false);
		// Only listed types are marked, so unknown keys are never added to the record.
		if (singleResult.containsKey(dbtype)) {
			singleResult.put(dbtype, true);
		}
	}

	protected Map<String, Boolean> getAppendResultByID(String id) {
		// One record per id, shared across calls until clearAppendResult.
		if (appendResult.containsKey(id)) {
			return appendResult.get(id);
		}
		Map<String, Boolean> newresult = new HashMap<String, Boolean>();
		for ( String dbtype : ConfigDocumentCreate.getdBTypes()) {
			newresult.put(dbtype, false);
		}
		appendResult.put(id, newresult);
		return newresult;
	}
	
	public void clearAppendResult() {
		appendResult.clear();
	}
	
	public Map<String, Node> getTargetDocument() {
		Map<String, Node> allDocument = null;
		// targetDocument is null only for instances not made through CreateDocument.
		if (targetDocument != null) {
			allDocument = new HashMap<String, Node>();
			for (String key : targetDocument.keySet()) {
				allDocument.put(key, targetDocument.get(key).getDocument());
			}
			return allDocument; 
		}
		return allDocument;
	}
}
