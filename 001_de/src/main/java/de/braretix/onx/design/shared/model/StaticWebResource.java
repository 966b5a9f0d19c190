/*
 * Fixed set of static web resources, each pairing a resource group name with its type, CSS or
 * JavaScript. The getters return exactly the values given in each constant's declaration.
 */
package de.braretix.onx.design.shared.model;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public enum StaticWebResource implements WebResource {
    JUCO_MAIN_CSS("juco", WebResourceType.CSS),
    ENTITY_PRINT_PREVIEW_CSS("entity-print-preview", WebResourceType.CSS),
    ENTITY_PRINT_PREVIEW_JS("entity-print-preview-js", WebResourceType.JS),
    JUCO_NG_LOGIN_CSS("juco-ng-login-theme", WebResourceType.CSS),
    LIBRARIES_JS("libraries", WebResourceType.JS),
    LOGIN_NG_BASE_JS("login-ng-base", WebResourceType.JS),
    LOGIN_NG_JS("login-ng", WebResourceType.JS);

    private final String _groupName;
    private final WebResourceType _type;

    /**
     * The group names are all distinct. For example, the print preview CSS and JS constants use
     * entity-print-preview and entity-print-preview-js, so no two constants share a group.
     */
    private StaticWebResource(final String groupName, final WebResourceType type) {
        _groupName = groupName;
        _type = type;
    }

    @Override
    public String getGroupName() {
        return _groupName;
    }

    @Override
    public WebResourceType getType() {
        return _type;
    }

}
