/*
 * Checks BlazeMeter plugin input maps and throws plugin exceptions on the first missing or invalid
 * value. Test source validation needs workspace, project and test type, and checks the type
 * against TestSuiteType. Endpoint validation rejects a null map, then runs in order: proxy
 * settings (only when the use-proxy flag is set), authentication keys chosen by authentication
 * type, and finally the endpoint URL.
 */
package com.ca.cdd.plugins.BlazeMeter.utils;

import com.ca.cdd.plugins.BlazeMeter.AuthenticationType;
import com.ca.cdd.plugins.BlazeMeter.Constants;
import com.ca.cdd.plugins.BlazeMeter.TestSuiteType;
import com.ca.cdd.plugins.shared.exceptions.PluginInvalidInputException;
import com.ca.cdd.plugins.shared.exceptions.PluginMissingInputException;
import com.ca.cdd.plugins.shared.validators.PropertiesValidator;
import com.ca.cdd.plugins.shared.validators.URLValidator;

import java.util.Map;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

public class BlazeMeterValidator {

    public static void validateTestSourceProperties(Map<String,String> testSourceProperties) {
        // validate mandatory properties
        PropertiesValidator.validateMissingProperties(testSourceProperties, new String[] {
                Constants.WORKSPACE,
                Constants.PROJECT,
                Constants.TEST_TYPE_KEY
        });

        // validate type property
        if(!EnumUtils.isValidEnum(TestSuiteType.class, testSourceProperties.get(Constants.TEST_TYPE_KEY).toUpperCase().replaceAll("\\s", ""))) {
            // The type is uppercased and its whitespace removed before the enum lookup, so "a b"
            // is looked up as "AB". The exception still reports the raw value.
            throw new PluginInvalidInputException(Constants.TEST_TYPE_KEY, testSourceProperties.get(Constants.TEST_TYPE_KEY), PluginInvalidInputException.InvalidationReason.VALUE_NOT_IN_ENUMERATION);
        }
    }

    private static void validateEndpointAuthProperties(Map<String, String> endpointProperties) {
        // validate auth properties
        AuthenticationType authTypeEnum = AuthenticationType.LEGACY;
        // A blank or absent auth type keeps the LEGACY default, so old endpoint maps without this
        // key still need an API key.
        String authType = endpointProperties.get(Constants.AUTH_TYPE);
        if (StringUtils.isNotBlank(authType)) {
            // validate enum values
            if (!EnumUtils.isValidEnum(AuthenticationType.class, authType.toUpperCase())) {
                // Unlike the test type, whitespace is not stripped here, so only letter case is
                // forgiven.
                throw new PluginInvalidInputException(Constants.AUTH_TYPE,
                                                      authType,
                                                      PluginInvalidInputException.InvalidationReason.VALUE_NOT_IN_ENUMERATION);
            }

            authTypeEnum = EnumUtils.getEnum(AuthenticationType.class, authType.toUpperCase());
        }

        // LEGACY needs one API key, while ADVANCED needs both an id and a secret. Any other
        // constant passes with no key checks.
        switch(authTypeEnum) {
            case LEGACY:
                PropertiesValidator.validateMissingProperty(endpointProperties, Constants.APIKEY);
                break;
            case ADVANCED:
                PropertiesValidator.validateMissingProperty(endpointProperties, Constants.APIKEY_ID);
                PropertiesValidator.validateMissingProperty(endpointProperties, Constants.APIKEY_SECRET);
                break;
            default:
                break;
        }
    }

    private static void validateProxyProperties(Map<String, String> endpointProperties) {
        PropertiesValidator.validateMissingProperty(endpointProperties, Constants.PROXY_URL);
        // Presence is checked first, so an absent proxy URL is reported as missing rather than as
        // malformed.
        URLValidator.validateURL(Constants.PROXY_URL, endpointProperties.get(Constants.PROXY_URL));
    }

    public static void validateEndpointProperties(Map<String,String> endpointProperties) {
        if(endpointProperties == null) {
            throw new PluginMissingInputException(Constants.ENDPOINT_PROPS_MAP_NAME);
        }

        // The string comparison is case-sensitive, so "TRUE" or "yes" skips proxy validation
        // entirely.
        if(Boolean.TRUE.toString().equals(endpointProperties.get(Constants.USE_PROXY))) {
            validateProxyProperties(endpointProperties);
        }

        validateEndpointAuthProperties(endpointProperties);

        // The URL is checked last, so an auth error is reported before a URL error.
        PropertiesValidator.validateMissingProperty(endpointProperties, Constants.URL);
        URLValidator.validateURL(Constants.URL, endpointProperties.get(Constants.URL));
    }
}
