package de.braretix.onx.server.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import de.braretix.onx.common.rest.JucoObjectMapper;

/**
 * Serves the texts of the message bundles to the pages' scripts: jucoNgI18n.js sets
 * {@code window.jucoNgI18n} to the texts of each requested language ("lng", joined by '+'), by
 * key. The bundles form one namespace, so the namespaces asked for ("ns") do not split them. The
 * current hash changes with the bundles' content and makes the pages' i18n URLs change with it.
 */
@Controller
@ParametersAreNonnullByDefault
public class I18nServlet {

  private static final String I18N_NEXT_PATH = "/api/v1/i18n/translation/jucoNgI18n.js";

  private final JucoObjectMapper _objectMapper;
  private final String _basename;
  private final String _currentHash;

  @Autowired
  public I18nServlet(final JucoObjectMapper objectMapper, @Value("${spring.messages.basename}") final String basename)
      throws IOException {
    _objectMapper = objectMapper;
    _basename = basename;
    final Hasher hasher = Hashing.sha256().newHasher();
    final Resource[] bundles =
        new PathMatchingResourcePatternResolver().getResources("classpath*:" + basename + "*.properties");
    // Sorted by file name so the hash does not depend on classpath order; a resource without a
    // file name sorts as "null".
    Arrays.sort(bundles, (a, b) -> String.valueOf(a.getFilename()).compareTo(String.valueOf(b.getFilename())));
    for (Resource bundle : bundles) {
      try (InputStream in = bundle.getInputStream()) {
        hasher.putBytes(in.readAllBytes());
      }
    }
    // The first 16 hex characters, 64 bits of the SHA-256, keep the URL short.
    _currentHash = hasher.hash().toString().substring(0, 16);
  }

  @Nonnull
  public String getCurrentHash() {
    return _currentHash;
  }

  @GetMapping(value = I18N_NEXT_PATH, produces = "application/javascript;charset=UTF-8")
  @ResponseBody
  public String jucoNgTranslations(@RequestParam("lng") final String languages) throws JsonProcessingException {
    // Keeps the languages in the order requested.
    final Map<String, Map<String, String>> texts = new LinkedHashMap<>();
    // '+' joins the languages; in a query string it also reads as a space
    for (String language : languages.split("[+ ]")) {
      // Empty pieces, as from "de++en" or a trailing '+', are skipped.
      if (!language.isBlank()) {
        texts.put(language, texts(Locale.forLanguageTag(language)));
      }
    }
    // For lng=de+en the answer reads: window.jucoNgI18n = {"de":{…},"en":{…}};
    return "window.jucoNgI18n = " + _objectMapper.writeValueAsString(texts) + ";\n";
  }

  @Nonnull
  private Map<String, String> texts(final Locale locale) {
    // No fallback to the JVM's default locale: a language without a bundle of its own gets the
    // base bundle's texts; with no base bundle at all, getBundle throws MissingResourceException.
    final ResourceBundle bundle = ResourceBundle.getBundle(_basename, locale,
        ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
    // Sorted keys give the same output for the same bundles.
    final Map<String, String> texts = new TreeMap<>();
    for (String key : Collections.list(bundle.getKeys())) {
      texts.put(key, bundle.getString(key));
    }
    return texts;
  }
}
