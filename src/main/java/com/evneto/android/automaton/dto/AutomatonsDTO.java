/*
 * A list of automatons that also carries settings kept beside them: endpoints, debug parameters,
 * app versions, a suspicious string and three resource lists (mandatory, optional and blocked).
 * Because it extends ArrayList, the automatons are the list's own elements, while the extra
 * properties sit as plain fields on the same object.
 */
package com.evneto.android.automaton.dto;

import java.util.ArrayList;

public class AutomatonsDTO extends ArrayList<AutomatonDTO> {

	private static final long serialVersionUID = 1L;

	private EndpointsDTO endpoints;
	private ParametersDTO debugParams;
	private AppVersionsDTO appVersions;
	/**
	 * Kept as a raw string; nothing here parses or checks it.
	 */
	private String suspicious;
	private MandatoryResourcesDTO mandatoryResources;
	private OptionalResourcesDTO optionalResources;
	private BlockedResourcesDTO blockedResources;

	public EndpointsDTO getEndpoints() {
		return endpoints;
	}

	public void setEndpoints(EndpointsDTO endpoints) {
		this.endpoints = endpoints;
	}

	public ParametersDTO getDebugParams() {
		return debugParams;
	}

	public void setDebugParams(ParametersDTO debugParams) {
		this.debugParams = debugParams;
	}

	public AppVersionsDTO getAppVersions() {
		return appVersions;
	}

	public void setAppVersions(AppVersionsDTO appVersions) {
		this.appVersions = appVersions;
	}

	public String getSuspicious() {
		return suspicious;
	}

	public void setSuspicious(String suspicious) {
		this.suspicious = suspicious;
	}

	public MandatoryResourcesDTO getMandatoryResources() {
		return mandatoryResources;
	}

	public void setMandatoryResources(MandatoryResourcesDTO mandatoryResources) {
		this.mandatoryResources = mandatoryResources;
	}

	public OptionalResourcesDTO getOptionalResources() {
		return optionalResources;
	}

	public void setOptionalResources(OptionalResourcesDTO optionalResources) {
		this.optionalResources = optionalResources;
	}

	public BlockedResourcesDTO getBlockedResources() {
		return blockedResources;
	}

	public void setBlockedResources(BlockedResourcesDTO blockedResources) {
		this.blockedResources = blockedResources;
	}
}
