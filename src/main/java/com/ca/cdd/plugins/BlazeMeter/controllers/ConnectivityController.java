/*
 * Exposes a POST at connectivity-test/connect. It logs the endpoint's URL, auth type and proxy
 * flag, then passes the endpoint property map to ConnectivityServiceImpl and returns its
 * ConnectivityResult unchanged.
 */
package com.ca.cdd.plugins.BlazeMeter.controllers;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.ca.cdd.plugins.BlazeMeter.Constants;
import com.ca.cdd.plugins.BlazeMeter.services.ConnectivityService;
import com.ca.cdd.plugins.BlazeMeter.services.impl.ConnectivityServiceImpl;
import com.ca.rp.plugins.dto.model.ConnectivityInput;
import com.ca.rp.plugins.dto.model.ConnectivityResult;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plugin controller class for connectivity resource, contains connectivity api
 */
@Path("connectivity-test")
public class ConnectivityController {
    /**
     * The field is typed by the ConnectivityService interface, so any implementation can be
     * assigned here.
     */
    private ConnectivityService connectivityService = new ConnectivityServiceImpl();
    private static final Logger logger = LoggerFactory.getLogger(ConnectivityController.class);


    /**
     * @param connectivityInput : ConnectivityInput Object
     * @return ConnectivityResult : connectivity Object with message
     */
    @POST
    @Path("/connect")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public ConnectivityResult connect(ConnectivityInput connectivityInput) {

        // Only these three keys are read for the debug line, so the API key and its secret stay
        // out of the log.
        if (null != connectivityInput.getEndPointProperties()) {
            logger.debug(
                    "Url:[{}]. Using Authentication Type:[{}]. Is Using Proxy:[{}].",
                    connectivityInput.getEndPointProperties().get(Constants.URL),
                    connectivityInput.getEndPointProperties().get(Constants.AUTH_TYPE),
                    connectivityInput.getEndPointProperties().get(Constants.USE_PROXY));
        }

        // The property map is handed over even when it is null; the service decides how that case
        // is answered.
        return connectivityService.testConnectivity(connectivityInput.getEndPointProperties());
    }
}
