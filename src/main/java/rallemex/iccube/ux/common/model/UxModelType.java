/*
 * Builds the client's property sheet for a bean by reflection. A subclass's doSetupProperties
 * calls the addProperty overloads, which record each property with its group, field type and flags
 * in a list held by this instance. convert clears that list, runs the setup again for the given
 * bean, reads each property's value and groups the resulting fields in the order the groups first
 * appear. A property backed by another model type is converted recursively, with the current bean
 * as its owner. Because the list is shared instance state rebuilt by every convert, two
 * conversions must not run on one instance at the same time.
 */
package rallemex.iccube.ux.common.model;

import rallemex.common.property.CdProperty;
import rallemex.iccube.ux.common.action.UxAction;
import rallemex.iccube.ux.common.field.UxFieldEditorMeta;
import rallemex.iccube.ux.common.field.UxFieldTypes;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.processor.UxBabylonService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The property sheet of a bean class: the properties that {@link #doSetupProperties} adds, by
 * group, in order. A group's name is its caption's UxBabylon key; a property's caption is the key
 * "field.TYPE.NAME". A model type is set up for one conversion (create a new one each time).
 */
public abstract class UxModelType<T> {
    /**
     * Used as the model's type and inside every field caption key, e.g. name "Schema" with
     * property "path" gives the key "field.Schema.path".
     */
    private final String name;
    /**
     * convert casts the incoming bean to this class, so a bean of another class fails there with a
     * ClassCastException, while null passes through.
     */
    private final Class<T> modelClass;
    /**
     * Rebuilt on each convert; the order of additions sets the order of groups and of fields
     * within each group.
     */
    private final List<Property> properties = new ArrayList<>();

    /**
     * Everything a UxModel.Field needs except its caption and value, which convert computes;
     * modelType is set only for nested beans, and dependsOn is kept as a property and turned into
     * its name during conversion.
     */
    private record Property(String group, CdProperty property, UxFieldTypes type, @Nullable UxModelType<?> modelType, @Nullable UxAction action,
                            @Nullable UxFieldEditorMeta editor, boolean visible, boolean readOnly, boolean mandatory, boolean actionEnabled,
                            boolean inline, @Nullable CdProperty dependsOn, @Nullable Object dependsOnValue) {
    }

    protected UxModelType(String name, Class<T> modelClass) {
        this.name = name;
        this.modelClass = modelClass;
    }

    /**
     * Adds the properties of the model (null for a model not known yet) owned by modelOwner.
     */
    protected abstract void doSetupProperties(UxQueryContext context, @Nullable Object modelOwner, @Nullable T model);

    protected void addProperty(UxQueryContext context, String group, CdProperty property, UxFieldTypes type, boolean visible, boolean readOnly,
                               boolean mandatory) {
        // A plain property with no action, editor, nested model or dependency.
        properties.add(new Property(group, property, type, null, null, null, visible, readOnly, mandatory, false, false, null, null));
    }

    /**
     * A property whose value the action helps to enter (e.g. a completion, a file chooser).
     */
    protected void addProperty(UxQueryContext context, String group, CdProperty property, UxFieldTypes type, UxAction action, boolean visible,
                               boolean actionEnabled, boolean readOnly, boolean mandatory) {
        // The argument order here differs from the record's: actionEnabled comes before readOnly
        // in this signature.
        properties.add(new Property(group, property, type, null, action, null, visible, readOnly, mandatory, actionEnabled, false, null, null));
    }

    protected void addProperty(UxQueryContext context, String group, CdProperty property, UxFieldTypes type, UxFieldEditorMeta editor,
                               boolean visible, boolean readOnly, boolean mandatory) {
        // A property edited with the given editor, such as a text shown as a preview of some rows.
        properties.add(new Property(group, property, type, null, null, editor, visible, readOnly, mandatory, false, false, null, null));
    }

    /**
     * An optional property shown only while the property dependsOn holds the value dependsOnValue.
     */
    protected void addProperty(UxQueryContext context, String group, CdProperty property, UxFieldTypes type, CdProperty dependsOn,
                               Object dependsOnValue) {
        // The flags are fixed for this kind: visible, not read-only, not mandatory, with no action
        // and no nesting.
        properties.add(new Property(group, property, type, null, null, null, true, false, false, false, false, dependsOn, dependsOnValue));
    }

    /**
     * A property holding a bean of the model type.
     */
    protected void addProperty(UxQueryContext context, String group, CdProperty property, UxModelType<?> modelType, boolean visible,
                               boolean readOnly, boolean mandatory) {
        // Never inline; when its value is non-null, convert turns it into a nested model through
        // modelType.
        properties.add(new Property(group, property, UxFieldTypes.MODEL, modelType, null, null, visible, readOnly, mandatory, false, false, null, null));
    }

    protected void addProperty(UxQueryContext context, String group, CdProperty property, UxModelType<?> modelType, boolean visible,
                               boolean inline, boolean readOnly, boolean mandatory) {
        // Same as the previous overload, but the nested model may be shown inline.
        properties.add(new Property(group, property, UxFieldTypes.MODEL, modelType, null, null, visible, readOnly, mandatory, false, inline, null, null));
    }

    /**
     * The model of the bean: its property sheet with the bean's values.
     */
    public UxModel convert(UxQueryContext context, int revNumber, @Nullable Object modelOwner, @Nullable Object model) {
        // Casting first makes a bean of the wrong class fail before any setup; a null model stays
        // null and the sheet is built with null values.
        final T bean = modelClass.cast(model);
        // Clearing before setup keeps properties recorded by an earlier convert on this instance
        // from being listed twice.
        properties.clear();
        // Setup sees the actual bean, so a subclass can add different properties depending on the
        // bean's values.
        doSetupProperties(context, modelOwner, bean);

        final UxBabylonService babylon = context.getUxBabylonService();
        // A LinkedHashMap keeps groups in the order their first property was added, e.g.
        // properties in groups A, B, A give group A with two fields, then group B.
        final Map<String, UxModel.Group> groups = new LinkedHashMap<>();
        for (Property p : properties) {
            final String propertyName = p.property().getName();
            // With no bean, every field value is null and no nested model is converted.
            Object value = bean != null ? read(p.property(), bean) : null;
            if (p.modelType() != null && value != null) {
                // The nested bean becomes its own UxModel at the same revision, with this bean as
                // its owner; a null nested value stays null.
                value = p.modelType().convert(context, revNumber, bean, value);
            }
            // The group caption is translated once, when the group is first met; for the field
            // caption, the property name is the alternative text passed to translateOr.
            groups.computeIfAbsent(p.group(), group -> new UxModel.Group(group, babylon.translate(group))).add(new UxModel.Field(propertyName,
                    babylon.translateOr("field." + name + "." + propertyName, propertyName), p.type(), p.action(), p.editor(), p.visible(),
                    p.readOnly(), p.mandatory(), p.actionEnabled(), p.inline(), p.dependsOn() != null ? p.dependsOn().getName() : null,
                    p.dependsOnValue(), value));
        }
        return new UxModel(name, revNumber, new ArrayList<>(groups.values()));
    }

    /**
     * The value of the bean's property: its field, or its getter ("get" or "is").
     */
    @Nullable
    private static Object read(CdProperty property, Object bean) {
        final String name = property.getName();
        try {
            // Field access searches the bean's class and then each superclass, so private and
            // inherited fields are found; the first match by name, starting from the most derived
            // class, is read.
            if (property.getAccess() == CdProperty.Access.FIELD) {
                for (Class<?> type = bean.getClass(); type != null; type = type.getSuperclass()) {
                    for (Field field : type.getDeclaredFields()) {
                        if (field.getName().equals(name)) {
                            // Lets private fields be read.
                            field.setAccessible(true);
                            return field.get(bean);
                        }
                    }
                }
            } else {
                // Otherwise the getter is looked up among public methods, inherited ones included,
                // e.g. name "enabled" matches "getEnabled" or "isEnabled".
                final String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
                for (Method method : bean.getClass().getMethods()) {
                    if (method.getParameterCount() == 0 && (method.getName().equals("get" + suffix) || method.getName().equals("is" + suffix))) {
                        // Only no-argument methods match, and the first one found is used;
                        // getMethods has no defined order, so a class that has both forms may be
                        // read through either one.
                        return method.invoke(bean);
                    }
                }
            }
        } catch (ReflectiveOperationException ex) {
            // Reflection failures, a getter that throws included, are wrapped with the property in
            // the message.
            throw new IllegalStateException("cannot read the property " + property, ex);
        }
        // Reached when no field or getter matches the name.
        throw new IllegalStateException("no property " + property + " in " + bean.getClass().getName());
    }
}
