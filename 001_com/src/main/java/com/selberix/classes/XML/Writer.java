/*
 * Builds a DOM in memory and renders it to a string. StartDocument, which the constructor runs,
 * makes the document the current parent. RootElement appends an element and descends into it, and
 * EndRootElement climbs back out. Each Object call appends one element under the current parent
 * and fills it from the object's detached POJO through the recursion in writeValue. GetXMLString
 * serializes the document with the chosen encoding and declaration setting, and release drops it.
 */
package com.selberix.classes.XML;

import com.selberix.classes.Persistent;
import com.selberix.objects.Database;
import com.selberix.objects.StatusCodeHolder;

import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes objects as XML on the client. Each object is detached into its POJO and becomes an
 * element named after its class (without the package), holding one element per non-null field:
 * text for values (dates as milliseconds, byte arrays in Base64), one "item" element per element
 * of a collection or array, and the fields of a referenced or embedded object.
 */
public class Writer {
	/**
	 * Only named as the encoding in the output declaration; the result itself is a Java string.
	 */
	private String mCharset = "UTF-8";
	/**
	 * When set, elements created afterwards go into this namespace; null gives elements with no
	 * namespace.
	 */
	private String mNamespace;
	private boolean mNoDeclaration;
	private Document mDocument;
	private Node mParent;

	/**
	 * The database argument is not kept.
	 */
	public Writer(Database database) throws Exception {
		StartDocument();
	}

	public void setCharset(String charset) {
		mCharset = charset;
	}

	public void setDefaultNamespace(String namespace) {
		mNamespace = namespace;
	}

	public void setNoXMLDeclaration(Boolean noDeclaration) {
		mNoDeclaration = noDeclaration.booleanValue();
	}

	/** The output always goes to a string. */
	public void OutputToString() {
	}

	public void StartDocument() throws Exception {
		mDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		mParent = mDocument;
	}

	public void RootElement(String tag, Object attributes) {
		// appendChild returns the new element, which stays the parent of later objects until
		// EndRootElement.
		mParent = mParent.appendChild(element(tag));
	}

	public void RootObject(Persistent object, Object tag, Object attributes, Object options) throws Exception {
		Object(object, tag, attributes, options);
	}

	public void Object(Persistent object, Object tag, Object attributes, Object options) throws Exception {
		String name = object.getProxy().getCacheClass().getName();
		// The element takes the text after the last dot, so "Sample.Person" gives "Person". A name
		// with no dot gives -1 + 1 = 0 and is kept whole.
		writeFields((Element) mParent.appendChild(element(name.substring(name.lastIndexOf('.') + 1))), object.detach(false));
	}

	public void EndRootElement() {
		// Each call climbs one level, so calls must pair with RootElement; climbing from the
		// document element returns to the document.
		mParent = mParent.getParentNode();
	}

	public void EndDocument() {
	}

	public String GetXMLString(StatusCodeHolder status) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, mCharset);
		// true gives "yes", which leaves out the XML declaration line.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, mNoDeclaration ? "yes" : "no");
		StringWriter out = new StringWriter();
		transformer.transform(new DOMSource(mDocument), new StreamResult(out));
		return out.toString();
	}

	public void release() {
		mDocument = null;
		mParent = null;
	}

	/** The instance fields of a class and its superclasses that are neither static nor transient. */
	public static List<Field> fields(Class c) {
		List<Field> fields = new ArrayList<Field>();
		// Walks from the class up to but not including Object, subclass fields first; Reader
		// reuses this list to match child tags to fields.
		for (; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				// Skips static, transient and synthetic fields such as an inner class's outer
				// reference; the rest are opened for reflective access.
				if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !f.isSynthetic()) {
					f.setAccessible(true);
					fields.add(f);
				}
			}
		}
		return fields;
	}

	private Element element(String tag) {
		return mNamespace == null ? mDocument.createElement(tag) : mDocument.createElementNS(mNamespace, tag);
	}

	private void writeFields(Element parent, Object pojo) throws Exception {
		for (Field f : fields(pojo.getClass()))
			writeValue(parent, f.getName(), f.get(pojo));
	}

	private void writeValue(Element parent, String tag, Object value) throws Exception {
		// Null fields and null items produce no element, so a null inside a list is absent when
		// the list is read back.
		if (value == null)
			return;
		Element e = (Element) parent.appendChild(element(tag));
		// Order matters: byte arrays have to be caught before the general array branch, and value
		// types before the fallback that writes an object's fields.
		if (value instanceof byte[])
			e.setTextContent(Base64.getEncoder().encodeToString((byte[]) value));
		else if (value instanceof Date)
			e.setTextContent(String.valueOf(((Date) value).getTime()));
		else if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean
				|| value instanceof Character || value instanceof Enum)
			e.setTextContent(value.toString());
		else if (value instanceof Collection)
			for (Object item : (Collection) value)
				writeValue(e, "item", item);
		else if (value.getClass().isArray())
			for (int i = 0; i < Array.getLength(value); i++)
				writeValue(e, "item", Array.get(value, i));
		else
			writeFields(e, value);
	}
}
