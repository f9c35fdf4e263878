/*
 * Rebuilds the MBeanInfo that StandardMBean derives from an MBean interface, using annotations
 * found on that interface. Each attribute is matched to its getter, and each operation to its
 * method by name and parameter type names. Annotated members are rewritten with the annotation's
 * description, impact and parameter names. Unannotated members are kept only when the interface is
 * not marked @MBeanAnnotated with ANNOTATED_ONLY. Constructors, notifications, class name and
 * description pass through unchanged.
 */
package ru.alrevia.esb.platform.base.management.core.api;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

/**
 * A StandardMBean over its interface that, under MBeanExportPolicy.ANNOTATED_ONLY, shows only the
 * annotated attributes and operations, with the descriptions, impacts and parameter names of
 * their annotations.
 */
public class AnnotatedMBean<T> extends StandardMBean {

    /**
     * This StandardMBean constructor uses this object as the implementation, so a subclass must
     * implement mbeanInterface or a NotCompliantMBeanException is thrown.
     */
    protected AnnotatedMBean(Class<T> mbeanInterface) throws NotCompliantMBeanException {
        super(mbeanInterface);
    }

    @Override
    public MBeanInfo getMBeanInfo() {
        MBeanInfo info = super.getMBeanInfo();
        Class<?> mbeanInterface = getMBeanInterface();
        MBeanAnnotated annotated = mbeanInterface.getAnnotation(MBeanAnnotated.class);
        // all is true when the interface has no @MBeanAnnotated; in that case unannotated members
        // are kept exactly as StandardMBean generated them.
        boolean all = annotated == null || annotated.policy() != MBeanExportPolicy.ANNOTATED_ONLY;

        List<MBeanAttributeInfo> attributes = new ArrayList<>();
        for (MBeanAttributeInfo attribute : info.getAttributes()) {
            // Annotations are read from the getter only. For example, attribute Enabled looks up
            // isEnabled or getEnabled with no parameters, so a write-only attribute finds no
            // getter.
            Method getter = findMethod(mbeanInterface, (attribute.isIs() ? "is" : "get") + attribute.getName());
            Attribute annotation = getter == null ? null : getter.getAnnotation(Attribute.class);
            if (annotation != null) {
                attributes.add(new MBeanAttributeInfo(attribute.getName(), attribute.getType(), annotation.desc(),
                        attribute.isReadable(), attribute.isWritable(), attribute.isIs()));
            } else if (all) {
                attributes.add(attribute);
            }
        }

        List<MBeanOperationInfo> operations = new ArrayList<>();
        for (MBeanOperationInfo operation : info.getOperations()) {
            // Signature types are class names such as int or java.lang.String, which are compared
            // with Class.getName of each interface method's parameters.
            String[] types = Arrays.stream(operation.getSignature()).map(MBeanParameterInfo::getType).toArray(String[]::new);
            Method method = findMethod(mbeanInterface, operation.getName(), types);
            Operation annotation = method == null ? null : method.getAnnotation(Operation.class);
            if (annotation != null) {
                MBeanParameterInfo[] signature = operation.getSignature().clone();
                for (int i = 0; i < signature.length; i++) {
                    // Index i lines up with the reflected parameters because findMethod matched
                    // the same type list; parameters without @Parameter keep their generated
                    // names.
                    Parameter parameter = method.getParameters()[i].getAnnotation(Parameter.class);
                    if (parameter != null) {
                        signature[i] = new MBeanParameterInfo(parameter.name(), signature[i].getType(), parameter.desc());
                    }
                }
                operations.add(new MBeanOperationInfo(operation.getName(), annotation.desc(), signature,
                        operation.getReturnType(), annotation.impact()));
            } else if (all) {
                operations.add(operation);
            }
        }
        return new MBeanInfo(info.getClassName(), info.getDescription(), attributes.toArray(new MBeanAttributeInfo[0]),
                info.getConstructors(), operations.toArray(new MBeanOperationInfo[0]), info.getNotifications());
    }

    /**
     * Scans public methods, inherited ones included, and returns the first with this name and
     * exactly these parameter type names, or null if none matches.
     */
    private static Method findMethod(Class<?> type, String name, String... parameterTypes) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && Arrays.equals(parameterTypes,
                    Arrays.stream(method.getParameterTypes()).map(Class::getName).toArray(String[]::new))) {
                return method;
            }
        }
        return null;
    }
}
