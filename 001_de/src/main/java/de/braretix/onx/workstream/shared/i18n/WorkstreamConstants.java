package de.braretix.onx.workstream.shared.i18n;

/**
 * Texts of the workstream.
 */
public interface WorkstreamConstants {

  /**
   * Label of a microblog posting. The methods below label its author, URL and attachments.
   */
  String microblogPosting();

  String author();

  String url();

  String attachments();
}
