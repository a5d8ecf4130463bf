/*
 * Stand-in for the host's JMX library (not part of the broker): a dynamic MBean over any object.
 * Its public getters (getX, isX) and setters (setX) are the attributes, its other public methods
 * the operations.
 */
package com.hp.mw.jmx.modelmbean;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class ExtendedModelMBean implements DynamicMBean {
    private final Object m_resource;
    private final Map m_getters = new TreeMap();
    private final Map m_setters = new TreeMap();
    private final List m_operations = new ArrayList();
    private final MBeanInfo m_info;

    public ExtendedModelMBean(Object resource) {
        m_resource = resource;
        Method[] methods = resource.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            String name = m.getName();
            // setMaxVMs is left out: the licence alone sets the maximum of VMs, so JMX only reads it
            if (m.getDeclaringClass() == Object.class || Modifier.isStatic(m.getModifiers()) || name.equals("setMaxVMs")) {
                continue;
            }
            int params = m.getParameterTypes().length;
            if (params == 0 && m.getReturnType() != void.class && name.startsWith("get") && name.length() > 3) {
                m_getters.put(name.substring(3), m);
            } else if (params == 0 && m.getReturnType() == boolean.class && name.startsWith("is") && name.length() > 2) {
                m_getters.put(name.substring(2), m);
            } else if (params == 1 && m.getReturnType() == void.class && name.startsWith("set") && name.length() > 3) {
                m_setters.put(name.substring(3), m);
            } else {
                m_operations.add(m);
            }
        }
        List attributes = new ArrayList();
        for (Iterator i = m_getters.keySet().iterator(); i.hasNext();) {
            String name = (String) i.next();
            Method getter = (Method) m_getters.get(name);
            Method setter = (Method) m_setters.get(name);
            boolean writable = setter != null && setter.getParameterTypes()[0] == getter.getReturnType();
            attributes.add(new MBeanAttributeInfo(name, getter.getReturnType().getName(), name, true, writable,
                getter.getName().startsWith("is")));
        }
        List operations = new ArrayList();
        for (Iterator i = m_operations.iterator(); i.hasNext();) {
            Method m = (Method) i.next();
            operations.add(new MBeanOperationInfo(m.getName(), m));
        }
        m_info = new MBeanInfo(resource.getClass().getName(), String.valueOf(resource),
            (MBeanAttributeInfo[]) attributes.toArray(new MBeanAttributeInfo[0]), null,
            (MBeanOperationInfo[]) operations.toArray(new MBeanOperationInfo[0]), null);
    }

    /** Builds domain:name=...,type=...,parent=...,instance=... from the parts that are not null. */
    public static ObjectName createName(String domain, String name, String type, String instance)
        throws MalformedObjectNameException {
        return createName(domain, null, name, type, instance);
    }

    public static ObjectName createName(String domain, String parent, String name, String type, String instance)
        throws MalformedObjectNameException {
        StringBuffer buf = new StringBuffer(domain).append(':');
        String[] keys = {"name", "type", "parent", "instance"};
        String[] values = {name, type, parent, instance};
        for (int i = 0; i < keys.length; i++) {
            if (values[i] != null) {
                buf.append(buf.charAt(buf.length() - 1) == ':' ? "" : ",").append(keys[i]).append('=').append(quote(values[i]));
            }
        }
        return new ObjectName(buf.toString());
    }

    private static String quote(String value) {
        return value.matches("[^,=:\"*?\\\\\n]*") ? value : ObjectName.quote(value);
    }

    public MBeanInfo getMBeanInfo() {
        return m_info;
    }

    public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
        Method getter = (Method) m_getters.get(attribute);
        if (getter == null) {
            throw new AttributeNotFoundException(attribute);
        }
        return call(getter, new Object[0]);
    }

    public void setAttribute(Attribute attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
        Method setter = (Method) m_setters.get(attribute.getName());
        if (setter == null) {
            throw new AttributeNotFoundException(attribute.getName());
        }
        call(setter, new Object[] {attribute.getValue()});
    }

    public AttributeList getAttributes(String[] attributes) {
        AttributeList list = new AttributeList();
        for (int i = 0; i < attributes.length; i++) {
            try {
                list.add(new Attribute(attributes[i], getAttribute(attributes[i])));
            } catch (Exception e) {
                // attributes that cannot be read are left out of the list
            }
        }
        return list;
    }

    public AttributeList setAttributes(AttributeList attributes) {
        AttributeList list = new AttributeList();
        for (Iterator i = attributes.asList().iterator(); i.hasNext();) {
            Attribute attribute = (Attribute) i.next();
            try {
                setAttribute(attribute);
                list.add(attribute);
            } catch (Exception e) {
                // attributes that cannot be set are left out of the list
            }
        }
        return list;
    }

    public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
        int count = params == null ? 0 : params.length;
        for (Iterator i = m_operations.iterator(); i.hasNext();) {
            Method m = (Method) i.next();
            Class[] types = m.getParameterTypes();
            if (m.getName().equals(actionName) && types.length == count && matches(types, signature)) {
                return call(m, params);
            }
        }
        throw new ReflectionException(new NoSuchMethodException(actionName), actionName);
    }

    private static boolean matches(Class[] types, String[] signature) {
        for (int i = 0; signature != null && i < types.length; i++) {
            if (!types[i].getName().equals(signature[i])) {
                return false;
            }
        }
        return true;
    }

    private Object call(Method m, Object[] args) throws MBeanException, ReflectionException {
        try {
            return m.invoke(m_resource, args);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            throw new MBeanException(t instanceof Exception ? (Exception) t : new Exception(t.toString()), t.toString());
        } catch (Exception e) {
            throw new ReflectionException(e, m.getName());
        }
    }
}
