/*
 * Logs in with the credentials in the login extra and publishes the Login the repository returns.
 */
package de.dallevan.musiksammler.actions;

import android.content.Context;
import android.content.Intent;

import de.dallevan.musiksammler.entities.Login;

import java.net.HttpURLConnection;

public final class AuthenticateAction extends ActionHandler<Login> {

    private Login login;

    public AuthenticateAction(Context context) {
        super(context);
    }

    @Override
    public void execute(Intent intent) {
        super.initFromIntent(intent);
        login = intent.getParcelableExtra("login");
        // The sent Login is replaced by the repository's answer; a missing login extra throws
        // NullPointerException here.
        login = repository.login(login.getUsername(), login.getPassword());
        // 200 only for a non-null, authenticated Login; a null answer gives 500 and no login
        // extra.
        status = (login != null && login.isAuthenticated()) ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_INTERNAL_ERROR;
    }

    @Override
    public void publishResult() {
        broadcastResult(action, status, login);
    }
}
