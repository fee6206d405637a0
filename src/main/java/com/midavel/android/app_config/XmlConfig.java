/*
 * Parses config XML into a DOM Document and writes binding values into one. A binding id such as
 * "root.colors.primary" becomes nested elements under the document. Existing ancestors are reused,
 * the leaf element is replaced, and the leaf is tagged with the parameter's priority. Parse
 * failures surface as the unchecked XmlConfig.Exception.
 */
package com.midavel.android.app_config;

import com.midavel.android.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlConfig {
	private static final Logger LOGGER = new Logger(AppConfigIo.class.getSimpleName());

	public static Document read(InputStream config) {
		try {
			Document document;
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			document = documentBuilder.parse(config);
			return document;
		} catch (ParserConfigurationException | SAXException | IOException | IllegalArgumentException e) {
			throw new Exception(e);
		}
	}

	public static void createElement(Document document, Binding binding) {
		createElement(document, binding, binding.reference.read().toString());
	}

	public static void createElement(Document document, Binding binding, String value) {
		Element element = createElement(document, binding.id, value);
		if (element != null) {
			// Nothing is written when the path could not be built (wrong root id or a failed
			// append). Otherwise the parameter's priority is stored as an attribute.
			element.setAttribute("priority", Integer.toString(binding.getParameter().priority));
			element.setTextContent(value);
		}
	}

	private static Element createElement(Document document, String bindingId, String value) {
		Element result = null;
		// Pattern.quote is needed because split takes a regex, and a bare "." would match every
		// character.
		String[] objectNames = bindingId.split(Pattern.quote("."));
		if (objectNames.length != 0) {
			String mainObjectName = objectNames[0];
			if (!mainObjectName.equals(AppConfigIo.ROOT_OBJECT_ID)) {
				LOGGER.log("Binding '%s' has wrong root object id '%s' (should be '%s')", bindingId, mainObjectName, AppConfigIo.ROOT_OBJECT_ID);
			} else {
				String parameterName = objectNames[objectNames.length - 1];
				Node hierarchyElement = document;
				for (String objectName : objectNames) {
					Node currentElement = findElement(hierarchyElement, objectName);
					// Only the last segment is the same array element as parameterName. An
					// existing leaf is therefore removed and rebuilt while intermediate elements
					// are reused, so writing the same id twice leaves one leaf.
					if (objectName == parameterName && currentElement != null) {
						hierarchyElement.removeChild(currentElement);
						currentElement = null;
					}
					if (currentElement == null) {
						currentElement = document.createElement(objectName);
						try {
							hierarchyElement.appendChild(currentElement);
						} catch (DOMException e) {
							// The write is abandoned with null, and any elements already appended
							// stay in the document.
							e.printStackTrace();
							LOGGER.log("failed to add node '%s'", bindingId, objectName);
							return null;
						}
					}
					hierarchyElement = currentElement;
				}
				hierarchyElement.setTextContent(value);
				result = (Element) hierarchyElement;
			}
		}
		return result;
	}

	private static Node findElement(Node parentNode, String name) {
		Node result = null;
		NodeList hierarchy = parentNode.getChildNodes();
		// Only direct children are searched, and non-element nodes such as text are skipped; the
		// first match wins.
		for (int j = 0; j < hierarchy.getLength(); j++) {
			Node node = hierarchy.item(j);
			if (node.getNodeType() == Node.ELEMENT_NODE && ((Element) node).getTagName().equals(name)) {
				result = node;
				break;
			}
		}
		return result;
	}

	public static class Exception extends RuntimeException {
		public Exception(Throwable cause) {
			super("failed to load AppConfig XML", cause);
		}
	}
}
