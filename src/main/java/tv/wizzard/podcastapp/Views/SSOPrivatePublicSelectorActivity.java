package tv.wizzard.podcastapp.Views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import tv.wizzard.podcastapp.R;

/**
 * Asked before the SSO login of an app whose private content also has a public part: signing in
 * for the private content, or going on with the public content. The choice comes back to
 * LoginActivity as the skipClicked extra; backing out cancels.
 */
public class SSOPrivatePublicSelectorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sso_private_public_selector);
        setFinishOnTouchOutside(false);

        findViewById(R.id.ssoPrivate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithChoice(false);
            }
        });

        findViewById(R.id.ssoPublic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithChoice(true);
            }
        });
    }

    private void finishWithChoice(boolean skipClicked) {
        Intent data = new Intent();
        data.putExtra("skipClicked", skipClicked);
        setResult(RESULT_OK, data);
        finish();
    }
}
