package de.mivano.mpd.api

import kotlinx.serialization.Serializable

/**
 * A missing "contacts" key decodes to an empty list instead of failing.
 */
@Serializable
data class ContactsResponse(val contacts: List<ShareContact> = emptyList())
