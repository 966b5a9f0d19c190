/*
 * Checks that each info page renders the "info" view with its title in German, that the English
 * terms text is served with same-origin framing allowed, and that with newLoginPage.enabled on, an
 * old path redirects under /info.
 */
package de.braretix.onx;

import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The info pages show their texts, or redirect to the new login page's.
 */
class InfoPagesTest extends WebAppTest {

  /**
   * Map.of fixes no iteration order and rejects duplicate keys, so pages are checked in no set
   * order; the articles-of-association page is expected to carry an empty h1 heading.
   */
  private static final Map<String, String> TITLES = Map.of("/terms", "Nutzungsbedingungen", "/privacy", "Datenschutz",
      "/imprint", "Impressum", "/help", "Hilfe", "/press", "Presse", "/about", "Über uns",
      "/articlesOfAssociation", "<h1></h1>");

  @Test
  void infoPagesShowTheirTextsOrRedirect() throws Exception {
    for (Map.Entry<String, String> page : TITLES.entrySet()) {
      mvc.perform(get(page.getKey()).header("Accept-Language", "de"))
          .andExpect(view().name("info"))
          .andExpect(content().string(containsString(page.getValue())));
    }
    mvc.perform(get("/terms").header("Accept-Language", "en"))
        .andExpect(content().string(containsString("These terms govern the use of this platform.")))
        // the client frames the info pages
        .andExpect(header().string("X-Frame-Options", "SAMEORIGIN"));
    // The row stays only for this test, as WebAppTest deletes every setting afterwards.
    setting("newLoginPage.enabled", "true");
    mvc.perform(get("/privacy")).andExpect(redirectedUrl("/info/privacy"));
  }
}
