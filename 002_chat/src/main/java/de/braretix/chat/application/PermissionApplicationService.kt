/*
 * Exposes a single action that re-publishes all permissions through PermissionService.
 */
package de.braretix.chat.application

import de.braretix.chat.business.PermissionService

import org.springframework.stereotype.Service

@Service
class PermissionApplicationService(private val permissionService: PermissionService) {

  fun republishPermissions() = permissionService.republishPermissions()
}
