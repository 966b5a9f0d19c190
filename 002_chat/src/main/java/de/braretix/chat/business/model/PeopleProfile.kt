/*
 * Pairs a ProfileId with a name and an image URL, both non-null strings.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ProfileId

data class PeopleProfile(
        val id: ProfileId,
        val name: String,
        val imageUrl: String)
