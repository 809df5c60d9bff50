// Stand-in for the platform's REST runtime: the base of a REST resource, which hands out a kernel
// Context for the calling user. Sign-in is not rebuilt: the caller is the request's remote user, else
// the seed's default user.
package com.lanvebex.platform.restServices;

import jakarta.servlet.http.HttpServletRequest;
import matrix.db.Context;

public class RestService
{
    static final String DEFAULT_USER = "admin_platform";

    public Context getAuthenticatedContext(HttpServletRequest request, boolean mustAuthenticate) throws Exception {
        String user = request.getRemoteUser();
        return new Context(user == null ? DEFAULT_USER : user);
    }
}
