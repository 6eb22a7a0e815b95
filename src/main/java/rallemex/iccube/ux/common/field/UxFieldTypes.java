package rallemex.iccube.ux.common.field;

import rallemex.iccube.ux.UxFieldKind;
import rallemex.iccube.ux.UxSerializable;
import rallemex.iccube.ux.processor.UxBabylonService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * The type of a field of a model: its kind and, for the kinds with a choice, the values offered
 * with their captions.
 */
public class UxFieldTypes implements UxSerializable {
    public static final UxFieldTypes STRING = new UxFieldTypes(UxFieldKind.STRING, null);
    public static final UxFieldTypes BOOLEAN = new UxFieldTypes(UxFieldKind.BOOLEAN, null);
    public static final UxFieldTypes TEXT = new UxFieldTypes(UxFieldKind.TEXT, null);
    public static final UxFieldTypes INTEGER = new UxFieldTypes(UxFieldKind.INTEGER, null);
    public static final UxFieldTypes FILE = new UxFieldTypes(UxFieldKind.FILE, null);
    /**
     * A nested model.
     */
    public static final UxFieldTypes MODEL = new UxFieldTypes(UxFieldKind.MODEL, null);

    public static class Choice implements UxSerializable {
        private final String value;
        private final String caption;

        Choice(String value, String caption) {
            this.value = value;
            this.caption = caption;
        }
    }

    private final UxFieldKind kind;
    @Nullable
    private final List<Choice> choices;

    private UxFieldTypes(UxFieldKind kind, @Nullable List<Choice> choices) {
        this.kind = kind;
        this.choices = choices;
    }

    /**
     * The locales of the JVM (value as Locale.toString(), e.g. "en_US"), by their name in the
     * user's language.
     */
    public static UxFieldTypes LOCALE(UxBabylonService babylon) {
        final List<Choice> choices = new ArrayList<>();
        for (Locale locale : Locale.getAvailableLocales()) {
            final String value = locale.toString();
            if (!value.isEmpty() && !value.contains("#")) {
                choices.add(new Choice(value, locale.getDisplayName(babylon.getLocale())));
            }
        }
        choices.sort(Comparator.comparing((Choice choice) -> choice.caption).thenComparing(choice -> choice.value));
        return new UxFieldTypes(UxFieldKind.ENUM, choices);
    }

    /**
     * The constants of the enum (value as their name).
     */
    public static <E extends Enum<E>> UxFieldTypes ENUM(UxBabylonService babylon, Class<E> type) {
        final List<Choice> choices = new ArrayList<>();
        for (E value : type.getEnumConstants()) {
            choices.add(new Choice(value.name(), babylon.translateChoice(type, value.name())));
        }
        return new UxFieldTypes(UxFieldKind.ENUM, choices);
    }

    /**
     * The values given (the list is only read).
     */
    public static <T> UxFieldTypes ENUMERABLE(UxBabylonService babylon, Class<T> type, List<T> values) {
        final List<Choice> choices = new ArrayList<>();
        for (T value : values) {
            choices.add(new Choice(String.valueOf(value), babylon.translateChoice(type, String.valueOf(value))));
        }
        return new UxFieldTypes(UxFieldKind.ENUM, choices);
    }
}
