/*
 * Opens the service login screen for the service this button was made for.
 */
package flipboard.gui;

import android.content.Intent;
import android.view.View;

import flipboard.activities.ServiceLoginActivity;
import flipboard.model.FeedSection;

/**
 * The login button of a service page: opens the service's login.
 */
final class LoginButtonListener implements View.OnClickListener {
    final ContentDrawerView page;
    final FeedSection service;

    LoginButtonListener(ContentDrawerView page, FeedSection service) {
        this.page = page;
        this.service = service;
    }

    @Override
    public final void onClick(View v) {
        // The login screen learns which service to sign in to from the "service" extra, which is
        // passed as text.
        v.getContext().startActivity(new Intent(v.getContext(), ServiceLoginActivity.class).putExtra("service", String.valueOf(service.id)));
    }
}
