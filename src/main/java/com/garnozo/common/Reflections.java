/*
 * Finds a method by name alone, in a class and its superclasses, and opens it to reflective calls.
 */
package com.garnozo.common;

import java.lang.reflect.Method;

public final class Reflections {

    /**
     * The method of that name declared on the class or a superclass, made accessible, or null.
     */
    public static Method findMethod(Class<?> cls, String name) {
        // Subclasses are searched before superclasses; among overloads, the order of
        // getDeclaredMethods, which is unspecified, decides which one is returned.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name)) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        return null;
    }
}
