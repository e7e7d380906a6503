package com.ta.mwd.model;

/**
 * The type Installation.
 */
public class Installation {

    /**
     * Every field starts null, and no setter checks its value.
     */
    private String installation;
    private String orgName;
    private Integer installationId;
    /**
     * The id and the name of the auth scheme are set separately, and nothing here keeps them
     * matching.
     */
    private Integer authSchemeId;
    private String authScheme;
    /**
     * Held as a String; how the logo is encoded is not fixed here.
     */
    private String installationLogo;

    /**
     * Gets installation.
     *
     * @return the installation
     */
    public String getInstallation() {
        return installation;
    }

    /**
     * Sets installation.
     *
     * @param installation the installation
     */
    public void setInstallation(String installation) {
        this.installation = installation;
    }

    /**
     * Gets installation id.
     *
     * @return the installation id
     */
    public Integer getInstallationId() {
        return installationId;
    }

    /**
     * Sets installation id.
     *
     * @param installationId the installation id
     */
    public void setInstallationId(Integer installationId) {
        this.installationId = installationId;
    }

    /**
     * Gets org name.
     *
     * @return the org name
     */
    public String getOrgName() {
        return orgName;
    }

    /**
     * Sets org name.
     *
     * @param orgName the org name
     */
    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    /**
     * Gets auth scheme id.
     *
     * @return the auth scheme id
     */
    public Integer getAuthSchemeId() {
        return authSchemeId;
    }

    /**
     * Sets auth scheme id.
     *
     * @param authSchemeId the auth scheme id
     */
    public void setAuthSchemeId(Integer authSchemeId) {
        this.authSchemeId = authSchemeId;
    }

    /**
     * Gets auth scheme.
     *
     * @return the auth scheme
     */
    public String getAuthScheme() {
        return authScheme;
    }

    /**
     * Sets auth scheme.
     *
     * @param authScheme the auth scheme
     */
    public void setAuthScheme(String authScheme) {
        this.authScheme = authScheme;
    }

    /**
     * Gets installation logo.
     *
     * @return the installation logo
     */
    public String getInstallationLogo() {
        return installationLogo;
    }

    /**
     * Sets installation logo.
     *
     * @param installationLogo the installation logo
     */
    public void setInstallationLogo(String installationLogo) {
        this.installationLogo = installationLogo;
    }
}
