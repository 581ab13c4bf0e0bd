package com.privitec;

import java.util.Collection;
import java.util.Map;

/**
 * XML export and import of POJOs, and the state of their classes in the database.
 */
public interface Utilities {

	String serializeToXML(Object pojo) throws Exception;

	String serializeToXML(Object pojo, String charset, String namespace) throws Exception;

	/**
	 * The result is the builder that addToXMLDocument takes for each POJO, and then the document
	 * that closeXMLDocument turns into text.
	 */
	Object startXMLDocument(String rootTag, String charset, String namespace) throws Exception;

	void addToXMLDocument(Object xmlDocumentBuilder, Object pojo) throws Exception;

	String closeXMLDocument(Object xmlDocument) throws Exception;

	Object readFromXML(Class pClass, String pXml) throws Exception;

	Map schemaStatus(Collection classesNames);
}
