package rallemex.iccube.ux.processor;

import rallemex.iccube.babylon.OlapBabylonService;
import rallemex.iccube.ux.common.reply.UxApi;

import java.util.Locale;

/**
 * The UX messages (captions of the applications, fields and actions) in a locale, from the
 * {@code UxBabylon} resource bundle.
 */
public class UxBabylonService extends OlapBabylonService
{
    /**
     * @param api the API the messages are for (all APIs share the same messages).
     */
    public UxBabylonService(UxApi api, Locale locale)
    {
        super(locale, "rallemex.iccube.ux.processor.UxBabylon");
    }

    public String translateActionCaption(String action)
    {
        return translate("action." + action);
    }

    /**
     * The caption of a choice of a field (e.g. an enum's constant): the "choice.Type.value" message,
     * else the value itself.
     */
    public String translateChoice(Class<?> type, String value)
    {
        return translateOr("choice." + type.getSimpleName() + "." + value, value);
    }

    /**
     * The key's message, else the default value when there is none.
     */
    public String translateOr(String key, String defaultValue)
    {
        String message = translate(key);
        return message.equals(key) ? defaultValue : message;
    }
}
