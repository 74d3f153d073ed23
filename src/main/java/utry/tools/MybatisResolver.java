/*
 * Reads every .xml file in tempFolder and processes those whose root is mapper. createTargetFiles
 * drives the loop. createRealConfigFile parses a file, collects elements for each name in
 * NODENAMES, orders them with the optional comparator and feeds them to ConfigDocumentCreate.
 * creatSingleFile then serializes each returned root with a DOCTYPE. init must set the folders
 * before createTargetFiles runs. The DOCTYPE ids are instance fields that each parsed file
 * declaring a DOCTYPE overwrites.
 */
package utry.tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringBufferInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Writes each mapper XML in tempFolder out once per db type, as targetFolder/<dbtype>/<same file
 * name>.
 */
public class MybatisResolver {

	protected String tempFolder;
	protected String targetFolder;
	protected String publicID;
	protected String systemID;
	protected static String ROOTNAME = "mapper";
	/**
	 * Tags are copied in this order, so all resultMaps precede sql, then insert, and so on.
	 * getElementsByTagName matches descendants at any depth.
	 */
	protected static String[] NODENAMES = {"resultMap", "parameterMap", "sql", "insert", "update", "delete", "select", "cache", "cache-ref"};
	/**
	 * May be null, in which case nodes keep document order.
	 */
	protected Comparator comparator;

	public MybatisResolver(Comparator sortComparator){
		this.comparator = sortComparator;
		this.publicID = "-//mybatis.org//DTD Mapper 3.0//EN";
		this.systemID = "http://mybatis.org/dtd/mybatis-3-mapper.dtd";
	}

	public String getPublicID() {
		return publicID;
	}

	public String getSystemID() {
		return systemID;
	}

	public void init(String temp, String target) {
		this.tempFolder = temp;
		this.targetFolder = target;
	}
	
	/**
	 * Static setting: it affects every ConfigDocumentCreate made afterwards, not only this
	 * resolver.
	 */
	public void setdbTypes( String[] dbtype) {
		ConfigDocumentCreate.setdBTypes(dbtype);
	}

	public void createTargetFiles() {
		File f = new File(tempFolder);
		if (!f.exists()) {
			// When the source folder is missing, a message is printed and nothing is written.
			System.out.println("文件目录不存在！");
			return;
		}
		// list returns null when the path is not a directory or cannot be read.
		String[] files = f.list();
		if (files == null) {
			return;
		}
		for (String fileName : files) {
			if (!fileName.endsWith(".xml")) {
				continue;
			}
			try {
				// Paths are joined with the platform's separator.
				File tempFile = loadTempComfig(tempFolder + File.separator + fileName);
				if (tempFile == null) {
					continue;
				}
				// The target root folder is created even if the file later turns out not to be a
				// mapper.
				this.makeShureTarget(targetFolder);
				// null means a parse failure or a non-mapper root, and the file is skipped.
				Map<String, Node> allDocument = createRealConfigFile(tempFile);
				if (allDocument == null){
					continue;
				}
				// Keys are the database types, so each output file becomes
				// targetFolder/<type>/<fileName>.
				for (String key : allDocument.keySet()) {
					this.makeShureTarget(targetFolder + File.separator + key);
					this.creatSingleFile(targetFolder + File.separator + key + File.separator + fileName, allDocument.get(key));
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null for a directory named *.xml or an entry gone since listing. The declared
	 * exception is not thrown here.
	 */
	protected File loadTempComfig(String path)
			throws FileNotFoundException {
		File f = new File(path);
		if (f.exists() && f.isFile()) {
			return f;
		}
		return null;
	}

	protected Map<String, Node> createRealConfigFile(File tempFile) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			// external entities such as the DTD are replaced by empty input instead of being loaded
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId,
						String systemId) throws SAXException, IOException {
					return new InputSource(new StringBufferInputStream(""));
				}

			});
			Document doc = builder.parse(tempFile);
			// Must run before output: the ids read here are the ones creatSingleFile writes. A
			// file without a DOCTYPE keeps the previous file's ids or the constructor defaults.
			this.getDOCTYPE(doc);
			Element root = doc.getDocumentElement();
			if (!MybatisResolver.ROOTNAME.equals(root.getNodeName())) {
				return null;
			}
			ConfigDocumentCreate docList = ConfigDocumentCreate.CreateDocument();
			docList.appendRootToDocument(root);
			for (String nodeName : MybatisResolver.NODENAMES) {
				NodeList list = root.getElementsByTagName(nodeName);
				if (list != null && list.getLength() > 0) {
					List<Node> nodes = orderNodeList(list);
					for (Node cNode : nodes) {
						if (cNode != null) {
							docList.appendNodeToElement(cNode);
						}
					}
					// Resetting after each tag applies the first-per-type rule per tag name, so an
					// insert and a select sharing an id are both kept.
					docList.clearAppendResult();
				}
			}
			if (docList != null) {
				return docList.getTargetDocument();
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Parse and configuration failures are printed and end here with null.
		return null;
	}

	protected List<Node> orderNodeList(NodeList nodes) {
		List<Node> orderedList = new ArrayList<Node>();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node currentNode = nodes.item(i);
			if (currentNode == null || currentNode.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			orderedList.add(currentNode);
		}
		// Sorting is skipped for zero or one node, or when no comparator was given.
		if (this.comparator != null && orderedList.size() > 1) {
			Collections.sort(orderedList, this.comparator);
		}
		return orderedList;
	}

	/**
	 * Creates the folder along with any missing parents.
	 */
	protected void makeShureTarget(String path) {
		File f = new File(path);
		if (!f.exists()) {
			f.mkdirs();
		}
	}

	protected void getDOCTYPE(Document doc) {
		DocumentType docType = doc.getDoctype();
		if (docType != null) {
			this.publicID = docType.getPublicId();
			this.systemID = docType.getSystemId();
		}
	}
	
	protected void creatSingleFile(String fileName, Node doc) {
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = null;
		DOMSource source = null;
		PrintWriter pw = null;
		StreamResult result = null;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fileName);
			transformer = tf.newTransformer();
			source = new DOMSource(doc);

			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

			// The transformer writes a DOCTYPE only when these properties are set, here from the
			// last parsed file or the defaults.
			if (this.getPublicID() != null) {
				transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC,
						this.getPublicID());
		 
			}
			if (this.getSystemID() != null) {
				transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,
						 this.getSystemID());
			}
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// The writer encodes as UTF-8 to match the declared output encoding.
			pw = new PrintWriter(new OutputStreamWriter(fos, StandardCharsets.UTF_8));
			result = new StreamResult(pw);
			transformer.transform(source, result);
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		} finally {
			// Closing pw flushes and closes fos through the writer chain. fos is still closed
			// directly for when pw was never created, for example if newTransformer failed.
			if (pw != null) {
				pw.close();
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
