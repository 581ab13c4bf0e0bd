/*
 * Turns XML back into unsaved persistent objects. OpenString parses the text into a
 * namespace-aware DOM and clears the pending list. Correlate maps local tag names to class names,
 * and it has to be called before the first Next, because that call builds the list of matching
 * elements once. Each later Next hands out one element in document order. The element is read
 * recursively against the class's POJO type, using the field list that Writer uses, and the POJO
 * is attached to a new instance.
 */
package com.selberix.classes.XML;

import com.selberix.classes.Persistent;
import com.selberix.objects.Database;
import com.selberix.objects.ObjectHandleHolder;
import com.selberix.objects.StatusCodeHolder;
import com.selberix.objects.reflect.CacheClass;

import java.io.StringReader;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import org.xml.sax.InputSource;

/**
 * Reads what Writer writes. Each element whose tag is correlated with a class (the document's
 * root, or else each child of the root) becomes a new, unsaved object of that class, filled
 * from a POJO built from the element.
 */
public class Reader {
	private Database mDatabase;
	/**
	 * Maps a local tag name to a class name; correlating the same tag again replaces the earlier
	 * class.
	 */
	private Map<String, String> mClasses = new HashMap<String, String>();
	private Element mRoot;
	/**
	 * Null until the first Next after a parse; after that, the elements still to be returned,
	 * taken from the front.
	 */
	private List<Element> mObjects;

	public Reader(Database database) {
		mDatabase = database;
	}

	public void OpenString(String xml, Object status) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness the parser's elements report a null local name, and no tag
		// would match mClasses.
		factory.setNamespaceAware(true);
		mRoot = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		// Clearing the list makes the next call to Next scan the new document.
		mObjects = null;
	}

	public void Correlate(String xmlTag, String className) {
		mClasses.put(xmlTag, className);
	}

	/** Fills the holder with the next object; 1 while there is one, else 0. */
	public Integer Next(ObjectHandleHolder holder, StatusCodeHolder status) throws Exception {
		if (mObjects == null) {
			mObjects = new ArrayList<Element>();
			// If the root is correlated it is the only candidate; otherwise only its direct
			// children are, so deeper elements never become objects. For example, an uncorrelated
			// root with children Person, Note and Person, with only Person correlated, yields two
			// objects.
			for (Element e : mClasses.containsKey(mRoot.getLocalName()) ? List.of(mRoot) : children(mRoot))
				if (mClasses.containsKey(e.getLocalName()))
					mObjects.add(e);
		}
		if (mObjects.isEmpty())
			return 0;
		Element e = mObjects.remove(0);
		CacheClass cacheClass = mDatabase.getCacheClass(mClasses.get(e.getLocalName()));
		// The POJO class is loaded through the thread's context class loader, by the name the
		// class reports, and is initialized.
		Class type = Class.forName(cacheClass.getJavaPojoName(), true, Thread.currentThread().getContextClassLoader());
		Persistent object = (Persistent) cacheClass.newInstance((String) null);
		object.attach(read(type, type, e), true);
		holder.value = object;
		return 1;
	}

	/** The value a text stands for in a value type (string, number, boolean, character, date, enum), else null. */
	public static Object fromText(Class type, String text) throws Exception {
		// Primitives are mapped to their wrappers first, so int is handled as Integer below.
		if (type.isPrimitive())
			type = MethodType.methodType(type).wrap().returnType();
		if (type == String.class || type == Object.class)
			return text;
		// Only the first character is used; an empty text throws.
		if (type == Character.class)
			return text.charAt(0);
		if (Date.class.isAssignableFrom(type))
			return type.getConstructor(long.class).newInstance(Long.valueOf(text));
		// Null here tells read that the type is not a value type and must be built as a POJO.
		if (!Number.class.isAssignableFrom(type) && type != Boolean.class && !type.isEnum())
			return null;
		try {
			// valueOf(String) covers the wrappers and each enum's own generated valueOf; "42" for
			// Integer gives 42. Number types without valueOf(String), such as BigDecimal, fall
			// back to the String constructor.
			return type.getMethod("valueOf", String.class).invoke(null, text);
		} catch (NoSuchMethodException x) {
			return type.getConstructor(String.class).newInstance(text);
		}
	}

	private static List<Element> children(Element parent) {
		List<Element> children = new ArrayList<Element>();
		// Only element children count; text, comments and the whitespace between tags are skipped.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				children.add((Element) n);
		return children;
	}

	private static Object read(Class type, Type generic, Element e) throws Exception {
		String text = e.getTextContent();
		// Byte arrays are checked before general arrays because Writer writes them as one Base64
		// text, not as items.
		if (type == byte[].class)
			return Base64.getDecoder().decode(text);
		if (type.isArray()) {
			// Each child element becomes one array slot in order, whatever its tag.
			List<Element> items = children(e);
			Object array = Array.newInstance(type.getComponentType(), items.size());
			for (int i = 0; i < items.size(); i++)
				Array.set(array, i, read(type.getComponentType(), type.getComponentType(), items.get(i)));
			return array;
		}
		if (Collection.class.isAssignableFrom(type)) {
			// The item type comes from the field's generic type, and a raw collection reads its
			// items as strings. A parameterized item type is reduced to its raw class, but its
			// full type is passed on so that nested collections keep their item type.
			Type item = generic instanceof ParameterizedType ? ((ParameterizedType) generic).getActualTypeArguments()[0] : String.class;
			Class itemClass = item instanceof ParameterizedType ? (Class) ((ParameterizedType) item).getRawType() : (Class) item;
			// A concrete collection type is built with its no-argument constructor; a Set
			// interface becomes a HashSet and any other interface an ArrayList.
			Collection c = !type.isInterface() ? (Collection) type.getDeclaredConstructor().newInstance()
					: Set.class.isAssignableFrom(type) ? new HashSet() : new ArrayList();
			for (Element child : children(e))
				c.add(read(itemClass, item, child));
			return c;
		}
		Object value = fromText(type, text);
		if (value != null)
			return value;
		Constructor ctor = type.getDeclaredConstructor();
		// Made accessible so that private no-argument constructors work too; a type without one
		// throws.
		ctor.setAccessible(true);
		Object pojo = ctor.newInstance();
		Map<String, Element> values = new HashMap<String, Element>();
		for (Element c : children(e))
			values.put(c.getLocalName(), c);
		// Fields with no matching child keep the value the constructor gave them.
		for (Field f : Writer.fields(type))
			if (values.containsKey(f.getName()))
				f.set(pojo, read(f.getType(), f.getGenericType(), values.get(f.getName())));
		return pojo;
	}
}
