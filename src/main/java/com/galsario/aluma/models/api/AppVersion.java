/*
 * API response that adds a version string to BaseApiResponse.
 */
package com.galsario.aluma.models.api;

import com.galsario.aluma.extendables.BaseApiResponse;

public class AppVersion extends BaseApiResponse {

    public String version;

}
