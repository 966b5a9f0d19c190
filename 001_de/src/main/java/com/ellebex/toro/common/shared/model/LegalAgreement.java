package com.ellebex.toro.common.shared.model;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The legal agreement a person accepts: its header and text.
 */
@ParametersAreNonnullByDefault
public class LegalAgreement {

  /**
   * Both fields are set once in the constructor and only read afterwards.
   */
  private final String _header;
  private final String _text;

  public LegalAgreement(final String header, final String text) {
    _header = header;
    _text = text;
  }

  public String getHeader() {
    return _header;
  }

  public String getText() {
    return _text;
  }
}
