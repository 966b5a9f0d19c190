package de.braretix.onx.common.business;

import java.lang.reflect.Proxy;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

import de.braretix.onx.chat.shared.i18n.ChatMessages;

/**
 * Serves the texts of the i18n interfaces (GWT Constants/Messages style) on the server: a proxy
 * answers each method with the message "&lt;interface&gt;.&lt;method&gt;" of the message bundle in
 * the given language, its arguments filled in.
 */
@Service
@ParametersAreNonnullByDefault
public class I18nService {

  private final MessageSource _messageSource;

  @Autowired
  public I18nService(final MessageSource messageSource) {
    _messageSource = messageSource;
  }

  @Nonnull
  public <T> T createProxy(final Class<T> i18nInterface, final String locale) {
    // Needs a hyphenated tag. "de-DE" gives German, but "de_DE" is ill-formed and gives the root
    // locale.
    final Locale language = Locale.forLanguageTag(locale);
    final Object proxy = Proxy.newProxyInstance(i18nInterface.getClassLoader(), new Class<?>[] {i18nInterface},
        (self, method, args) -> {
          // toString, equals and hashCode run on the service itself, so they never become bundle
          // keys.
          if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
          }
          // A missing key throws NoSuchMessageException. A method without arguments passes null
          // args.
          return _messageSource.getMessage(i18nInterface.getSimpleName() + "." + method.getName(), args, language);
        });
    return i18nInterface.cast(proxy);
  }

  @Nonnull
  public ServerLocalizedMessages getLocalizedMessages(final String locale) {
    return new ServerLocalizedMessages(createProxy(ChatMessages.class, locale));
  }
}
