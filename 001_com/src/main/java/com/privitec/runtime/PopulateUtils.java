package com.privitec.runtime;

import com.selberix.cache.SysDatabase;
import com.selberix.classes.Persistent;
import com.selberix.classes.XML.Reader;
import com.selberix.classes.XML.Writer;
import com.selberix.objects.Database;
import com.selberix.objects.reflect.CacheClass;

import java.lang.reflect.Field;
import java.util.Date;

/**
 * Fills the database with sample objects of POJO classes.
 */
public class PopulateUtils {
	private Database mDatabase;

	public PopulateUtils(Database database) {
		mDatabase = database;
	}

	/**
	 * Stores numRootInstances new objects of the POJO class. Their value fields (strings, numbers,
	 * booleans, dates) get sample values that differ from object to object; other fields stay as
	 * the POJO's constructor leaves them. The light binding does not use the correlation factor.
	 */
	public void populate(Class pojoClass, int numRootInstances, int correlationFactor) throws Exception {
		// The server class comes from the POJO class, so it must have been built before
		// populating.
		CacheClass cacheClass = ((SysDatabase) mDatabase).getDetachedObjectsManager().findImplementation(pojoClass);
		for (int i = 0; i < numRootInstances; i++) {
			Object pojo = pojoClass.getDeclaredConstructor().newInstance();
			for (Field f : Writer.fields(pojoClass)) {
				Class t = f.getType();
				// For object 3 a String field named title gets "title3", a number 3, a boolean
				// true, and a date the current time in milliseconds.
				String text = t == String.class ? f.getName() + i : Date.class.isAssignableFrom(t) ? String.valueOf(System.currentTimeMillis())
						: t == Boolean.class || t == boolean.class ? "true" : String.valueOf(i);
				// Object and enum fields get no value, and neither does a field that
				// Reader.fromText turns into null.
				Object value = t == Object.class || t.isEnum() ? null : Reader.fromText(t, text);
				if (value != null)
					f.set(pojo, value);
			}
			// A new server object with no id is attached to the filled POJO and saved.
			Persistent object = (Persistent) cacheClass.newInstance((String) null);
			object.attach(pojo, true);
			object.save(true);
		}
	}
}
