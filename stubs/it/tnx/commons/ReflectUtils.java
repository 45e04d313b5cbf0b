/*
 * Stand-in for it.tnx.commons, the maker's helper library that no registry serves:
 * calls the static method whose parameters accept the arguments given.
 */
package it.tnx.commons;

import org.apache.commons.lang.reflect.MethodUtils;

public class ReflectUtils {

    public static Object runMethod(String classe, String metodo, Object[] args) throws Exception {
        return MethodUtils.invokeStaticMethod(Class.forName(classe), metodo, args);
    }
}
