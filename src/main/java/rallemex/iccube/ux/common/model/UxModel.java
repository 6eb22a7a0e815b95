package rallemex.iccube.ux.common.model;

import rallemex.iccube.ux.UxSerializable;
import rallemex.iccube.ux.common.action.UxAction;
import rallemex.iccube.ux.common.field.UxFieldEditorMeta;
import rallemex.iccube.ux.common.field.UxFieldTypes;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A bean as the client edits it: its property sheet (the fields by group, each with its type, its
 * flags and its value; a nested bean's value is its own model) and the revision it was read at.
 */
public class UxModel implements UxSerializable {
    private final String type;
    private final int revNumber;
    private final List<Group> groups;

    UxModel(String type, int revNumber, List<Group> groups) {
        this.type = type;
        this.revNumber = revNumber;
        this.groups = groups;
    }

    public static class Group implements UxSerializable {
        private final String name;
        private final String caption;
        private final List<Field> fields = new ArrayList<>();

        Group(String name, String caption) {
            this.name = name;
            this.caption = caption;
        }

        void add(Field field) {
            fields.add(field);
        }
    }

    public static class Field implements UxSerializable {
        private final String name;
        private final String caption;
        private final UxFieldTypes type;
        @Nullable
        private final UxAction action;
        @Nullable
        private final UxFieldEditorMeta editor;
        private final boolean visible;
        private final boolean readOnly;
        private final boolean mandatory;
        /** The client offers the field's action (e.g. completion, file chooser). */
        private final boolean actionEnabled;
        /** A nested model's fields are shown within the sheet. */
        private final boolean inline;
        /** The field is shown only while the dependsOn field holds the dependsOnValue. */
        @Nullable
        private final String dependsOn;
        @Nullable
        private final Object dependsOnValue;
        @Nullable
        private final Object value;

        Field(String name, String caption, UxFieldTypes type, @Nullable UxAction action, @Nullable UxFieldEditorMeta editor, boolean visible,
              boolean readOnly, boolean mandatory, boolean actionEnabled, boolean inline, @Nullable String dependsOn, @Nullable Object dependsOnValue,
              @Nullable Object value) {
            this.name = name;
            this.caption = caption;
            this.type = type;
            this.action = action;
            this.editor = editor;
            this.visible = visible;
            this.readOnly = readOnly;
            this.mandatory = mandatory;
            this.actionEnabled = actionEnabled;
            this.inline = inline;
            this.dependsOn = dependsOn;
            this.dependsOnValue = dependsOnValue;
            this.value = value;
        }
    }
}
