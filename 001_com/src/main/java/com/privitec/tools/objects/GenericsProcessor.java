/*
 * Finds the element class of a collection-typed property described by a PropertyDescriptor: the
 * single type argument of a Collection, or the value type argument of a Map. The declared generic
 * type comes from the descriptor's field if it has one, otherwise from the getter's return type,
 * otherwise from the setter's first parameter. Non-generic types give null, nested generics give
 * null or throw depending on the lenient flag, and other shapes throw IllegalArgumentException. A
 * main method prints the result for three fields of a class loaded by name.
 */
package com.privitec.tools.objects;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Map;

public class GenericsProcessor {
    @SuppressWarnings("unchecked")
    public static Class getCollectionElementType(PropertyDescriptor pdesc, boolean lenient) {
        final Type type;
        final String memberStr;
        final Class<?> returnType;

        // The field wins over the getter, and the getter over the setter. The raw returnType, not
        // the generic type, decides between the Collection and Map branches below.
        if (PersistentPropertyDescriptor.hasField(pdesc)) {
            // Property descriptor contains a simple field
            Field field = PersistentPropertyDescriptor.getField(pdesc);
            type = field.getGenericType();
            memberStr = field.toGenericString();
            returnType = field.getType();
        } else if (PersistentPropertyDescriptor.hasGetter(pdesc)) {
            // Property descriptor contains only the getter method of a property
            Method method = pdesc.getReadMethod();
            type = method.getGenericReturnType();
            memberStr = method.toGenericString();
            returnType = method.getReturnType();
        } else if (PersistentPropertyDescriptor.hasSetter(pdesc)) {
            // Property descriptor contains only the setter method of a property
            Method method = pdesc.getWriteMethod();
            // Setter has only one parameter, we take its type
            type = method.getGenericParameterTypes()[0];
            memberStr = method.toGenericString();
            returnType = method.getParameterTypes()[0];
        }  else {
            throw new IllegalArgumentException("Unknown Property Descriptor type " + pdesc.getClass().getName());
        }

        // A type without type arguments, such as String or a raw List, is a Class here, so it
        // yields null rather than an error.
        if (type instanceof Class) {
            return null;
        }
        if (type instanceof ParameterizedType) {
            Type[] typeArguments = ((ParameterizedType) type).getActualTypeArguments();
            if (typeArguments.length == 0) {
                return null;
            }
            // List or Set (collection)
            if (Collection.class.isAssignableFrom(returnType) ) {
                if (typeArguments.length != 1) {
                    throw new IllegalArgumentException("Field " + memberStr + " is not a valid collection.");
                }
                // List<Account> returns Account.class. List<List<Account>>, List<? extends
                // Account> or List<T> carries a ParameterizedType, WildcardType or TypeVariable
                // instead, so it goes to handleNestedGenerics.
                if (typeArguments[0] instanceof Class ) {
                    return (Class) typeArguments[0];
                } else {
                    return handleNestedGenerics(lenient, type, memberStr);
                }
            } else if (Map.class.isAssignableFrom(returnType) ) {
                if (typeArguments.length != 2) {
                    throw new IllegalArgumentException("Field " + memberStr + " is not a valid collection.");
                }
                // For Map<String, Address> the key type is ignored and Address.class is returned.
                if (typeArguments[1] instanceof Class) {
                    return (Class) typeArguments[1];
                } else {
                    return handleNestedGenerics(lenient, type, memberStr);
                }
            } else {
                // A parameterized type whose raw class is neither a Collection nor a Map, such as
                // Optional<String>, is rejected here.
                throw new IllegalArgumentException("Field " + memberStr + " is not a valid collection.");
            }
        }
        // Reached for top-level generic array types or type variables, for example a member
        // declared as List<String>[] or T.
        throw new IllegalArgumentException("Failed to process field " + memberStr + 
                        ". Type " + type.toString() + " is not supported.");
    }

    /**
     * With lenient set, an unsupported element type becomes null instead of an exception.
     */
    private static Class handleNestedGenerics(boolean lenient, Type type, String memberStr) {
        if (lenient) {
            return null;
        } else {
            throw new IllegalArgumentException("Failed to process field " + memberStr + 
                            ". Nested generics: " + type.toString() + " are not supported.");
        }
    }


    public static void main(String[] args) throws Exception{
        // getField finds only public fields, so bank.Customer must be on the classpath with public
        // name, accounts and addresses fields, or the exception propagates out of main.
        Class customerClass = Class.forName("bank.Customer");
        Field nameField = customerClass.getField("name");
        Field accountsField = customerClass.getField("accounts");
        Field addressesField = customerClass.getField("addresses");

        // Build a property descriptor for each field
        PersistentPropertyDescriptor namePd = new PersistentPropertyDescriptor(customerClass, nameField);
        PersistentPropertyDescriptor accountsPd = new PersistentPropertyDescriptor(customerClass, accountsField);
        PersistentPropertyDescriptor addressesPd = new PersistentPropertyDescriptor(customerClass, addressesField);
        // Calls run non-lenient, so a field with nested generics stops main with an
        // IllegalArgumentException.
        System.out.println(nameField.toString() + ": " + getCollectionElementType(namePd, false));
        System.out.println(accountsField.toString() + ": " + getCollectionElementType(accountsPd, false));
        System.out.println(addressesField.toString() + ": " + getCollectionElementType(addressesPd, false));
    }
}
