/*
 * Writes domain objects to XML and reads them back, using a Writer or Reader bound to the
 * manager's full database connection. Before writing, getRunnableObject turns each plain object
 * into a live Persistent. On a light connection it saves the object and reopens it by id, and that
 * copy is released after each write. Otherwise the object is attached through the manager. A
 * document with several objects needs startXMLDocument, then any number of addToXMLDocument calls,
 * then closeXMLDocument, which releases the writer. readFromXML returns null when nothing is read,
 * the object itself for one record, and an ArrayList for several.
 */
package com.privitec.runtime;

import com.selberix.classes.CacheRootObject;
import com.selberix.classes.ObjectHandle;
import com.selberix.classes.Persistent;
import com.selberix.classes.XML.Reader;
import com.selberix.classes.XML.Writer;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.ObjectHandleHolder;
import com.selberix.objects.StatusCodeHolder;
import com.selberix.objects.reflect.CacheClass;
import com.privitec.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class CachePOJOUtilities implements Utilities {
	/**
	 * The manager supplies the full database, class lookup, save and attach, and the
	 * light-connection flag; every helper at the bottom delegates to it.
	 */
	private CacheObjectManager mManager;

	public CachePOJOUtilities(CacheObjectManager objectManager) {
		mManager = objectManager;
	}
	
	/**
	 * Null charset and namespace leave the writer's own defaults untouched.
	 */
	public String serializeToXML(Object pojo) throws Exception {
		return serializeToXML(pojo, null, null);
	}

	public String serializeToXML(Object pojo, String charset, String namespace) throws Exception {
		Persistent obj = getRunnableObject(pojo);
		Writer writer = new Writer(getFullDatabase());
		if (charset != null) writer.setCharset(charset);
		if (namespace != null) writer.setDefaultNamespace(namespace);
		// The single-object output is a fragment with no XML declaration, unlike documents built
		// with startXMLDocument.
		writer.setNoXMLDeclaration(Boolean.TRUE);
		writer.OutputToString();		
		try {
			writer.RootObject(obj, null, null, null);
			return writer.GetXMLString(new StatusCodeHolder(null));
		} finally {
			// On a light connection the object was opened only for this call, so it is released
			// here, also when writing fails. On a full connection it belongs to the manager and
			// stays open.
			if (amIUseLightConnection()) {
				obj.release();
			}
			// The writer is released on every path, after the string has been taken or the write
			// has failed.
			writer.release();
		}
	}
	
	/**
	 * Returns the Writer as an opaque handle with the document and its root element already
	 * opened; the caller must pass it back to addToXMLDocument and closeXMLDocument.
	 */
	public Object startXMLDocument(String rootTag, String charset, String namespace) throws Exception {
		Writer writer = new Writer(getFullDatabase());
		if (charset != null) writer.setCharset(charset);
		if (namespace != null) writer.setDefaultNamespace(namespace);
		writer.OutputToString();		
		writer.StartDocument();
		writer.RootElement(rootTag, null);
		return writer;
	}

	public void addToXMLDocument(Object xmlDocumentBuilder, Object pojo) throws Exception {
		// Any handle that is not a Writer is rejected before a database object is opened, so
		// nothing needs releasing.
		if (xmlDocumentBuilder instanceof Writer == false) throw new IllegalArgumentException("XML Document was not created by this ObjectManager.  It must be cxreated by startXMLDocument method.");  		
	  	Writer writer = (Writer) xmlDocumentBuilder;
		Persistent obj = getRunnableObject(pojo);				
		try {
			writer.Object(obj, null, null, null);
		} finally {
			if (amIUseLightConnection()) {
				obj.release();
			}
		}
	}
	
	public String closeXMLDocument(Object xmlDocument) throws Exception {
		if (xmlDocument instanceof Writer == false) throw new IllegalArgumentException("XML Document was not created by this ObjectManager.  It must be cxreated by startXMLDocument method.");  		
	  	Writer writer = (Writer) xmlDocument;
		// The root element is closed before the document, the reverse of the order in which
		// startXMLDocument opened them.
		writer.EndRootElement();		
		writer.EndDocument();		
		String xml = writer.GetXMLString(new StatusCodeHolder(null));
		writer.release();
		return xml;
	}

	public Object readFromXML(Class pClass, String pXml) throws Exception {
		CacheClass full = findImplementation(pClass);
		Reader reader = new Reader(getFullDatabase());
		String className = full.getName();
		int dot = className.lastIndexOf('.');
		// The XML root tag is the class name after its last dot: "Sample.Person" gives "Person",
		// and a name with no dot is used whole.
		String xmlRootClassName = dot < 0 ? className : className.substring(dot + 1);
		reader.OpenString(pXml, null);
		// Correlate maps that short tag to the full class name, so elements with it are read as
		// that class.
		reader.Correlate(xmlRootClassName, className);
		
		ObjectHandleHolder pObject = new ObjectHandleHolder(null);
		Object root = null;
		int countInDB = 0;
		// The loop continues while Next reports a positive value, and each pass leaves the object
		// it read in pObject.
		while (reader.Next(pObject, new StatusCodeHolder(null)).intValue()>0) {
			// more than one object read: switch the result to a list
			if (countInDB == 1) {
				ArrayList objects = new ArrayList();
				objects.add(root);
				root = objects;
			}			
			Object aBean;
			CacheRootObject pojo = (CacheRootObject)pObject.value;
			// If the caller asked for a handle type, the live database object is returned;
			// otherwise it is detached into a plain object, as a proxy when the manager allows
			// one.
			boolean requestToLoadRoot = (ObjectHandle.class.isAssignableFrom(pClass))?true:false;
			if (requestToLoadRoot) {
				aBean = pojo; 
			} else {
				aBean = pojo.detach(mManager.allowProxy());			
			}
			if (countInDB>0) {
				((ArrayList)root).add(aBean);
			} else {
				root = aBean;
			}
			countInDB++;
		}
		
		return root;
	}

	/**
	 * Maps each name to Integer 0 when the manager resolves an implementation name for it, and to
	 * null when the lookup throws or returns null. The TreeMap sorts by name, and duplicate names
	 * collapse into one entry.
	 */
	public Map schemaStatus(Collection classesNames) {
		Map status = new TreeMap();
		Iterator names = classesNames.iterator();
	
		while (names.hasNext()) {
			String name = (String) names.next();
			String cacheName = null;
			try {
				cacheName = mManager.findImplementationName(name);
			} catch (Exception e) {
			}
			
			if (cacheName == null) {
				status.put(name, null);
			} else {
				status.put(name, new Integer(0));
			}
		}
	
		return status;
	}
	
	private Persistent getRunnableObject(Object pojo) throws Exception {
		// The class is looked up through the manager, then fetched again by name from the full
		// database so that the object is opened on that connection.
		CacheClass lightImpl = findImplementation(pojo.getClass());
		CacheClass full = getFullDatabase().getCacheClass(lightImpl.getName());
		Persistent obj;
		if (amIUseLightConnection()) {
			// On a light connection the object is saved first, and its returned id is turned into
			// a string to open the stored copy.
			Serializable id = mManager.save(pojo, true);
			obj = (Persistent)full.openObject(new Id(id.toString()));			
		} else {
			// On a full connection the object is attached directly instead of being saved and
			// reopened.
			obj = attachInternal(pojo, true);
		}
		return obj;
	}
	
	private Database getFullDatabase() throws Exception {
		return mManager.getFullDatabase();
	}
	
	private Persistent attachInternal(Object pPojo, boolean inDB) throws Exception {
		return mManager.attachInternal(pPojo, inDB, true);
	}
	
	private CacheClass findImplementation(Class pClass) throws Exception {
		return mManager.findImplementation(pClass);
	}
	
	private boolean amIUseLightConnection() {
		return mManager.amIUseLightConnection();
	}
}
