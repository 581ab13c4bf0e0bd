package com.privitec.runtime.dynamic;

import com.selberix.classes.CacheRootObject;
import com.selberix.objects.CacheException;
import com.privitec.ObjectManagerFactory;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;

/**
 * Makes shadows: instances of a cglib subclass of the POJO class that implements Shadow and
 * loads its data through a Proxy on first use. cglib keeps one generated class per POJO class.
 */
public class ProxyGenerator {

	public Object getDynamicProxy(Class classFromCache, CacheRootObject cachePojo, ObjectManagerFactory factory)
	throws IllegalAccessException, InstantiationException, CacheException {
		Enhancer enhancer = new Enhancer();
		enhancer.setSuperclass(classFromCache);
		enhancer.setInterfaces(new Class[] { Shadow.class });
		// Only the callback type is set, so createClass yields a class; the interceptor is given
		// when Proxy.createDynamicProxy makes the shadow.
		enhancer.setCallbackType(MethodInterceptor.class);
		return Proxy.createDynamicProxy(cachePojo, enhancer.createClass(), factory);
	}
}
