package com.ellebex.toro.common.shared.i18n;

/**
 * Texts of the search's voting.
 */
public interface SearchConstants {

  /**
   * Notices for a result the person already voted up, or down.
   */
  String alreadyVotedUpSearchResult();

  String alreadyVotedDownSearchResult();
}
