/*
 * Stand-in for the organization's web server (tests and the start command only): one area's endpoints.
 * Each area has its own handler class that adds its routes to the TestServer it is given.
 */
package com.brivitra.patientengagement.stubs.server;

public interface ServerHandler {
    void register(TestServer server);
}
