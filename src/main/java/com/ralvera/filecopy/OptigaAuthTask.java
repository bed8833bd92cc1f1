package com.ralvera.filecopy;

import android.os.AsyncTask;

import com.ralvera.als.helpers.ApiException;
import com.ralvera.als.helpers.Logger;
import com.ralvera.als.xml.Authentication;
import com.ralvera.als.xml.ChallengeResponse;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class OptigaAuthTask extends AsyncTask {
    final Optiga optiga;

    OptigaAuthTask(Optiga optiga)  {
        super();
        this.optiga = optiga;
    }

    protected Boolean authenticateDevice(Void[] params) {
        Boolean authenticated;
        try {
            Authentication authentication = optiga.requestOdc(optiga.user, optiga.password, optiga.deviceSlot);
            Optiga.setUidOdc(authentication.uid, authentication.certificate);
            int verifyResult = Optiga.verifyOdc();
            if(verifyResult == 1) {
                String challengeKey = Optiga.getChallenge();
                ChallengeResponse challengeResult = optiga.requestChallengeResponse(optiga.user, optiga.password, optiga.deviceSlot, challengeKey);
                int authResult = Optiga.authenticate(challengeResult.macResponse, challengeResult.zResponse);
                if(authResult == 1) {
                    Logger.info(Optiga.logTag, "Authenticate success");
                    authenticated = true;
                } else {
                    Logger.error(Optiga.logTag, "Authenticate failed " + authResult);
                    authenticated = false;
                }
            } else {
                Logger.error(Optiga.logTag, "Failed to verify odc, probably not our optiga");
                authenticated = false;
            }

        } catch (IOException eio) {
            authenticated = false;
            eio.printStackTrace();
        } catch (XmlPullParserException eexml) {
            authenticated = false;
            eexml.printStackTrace();
        } catch (ApiException eapi) {
            authenticated = false;
            eapi.printStackTrace();
        }
        return authenticated;
    }

    @Override
    protected Object doInBackground(Object [] params) {
        return authenticateDevice(null);
    }

    protected void onAuthenticated(Boolean success) {
        Optiga.deinit();
        if(!success.booleanValue()) {
            ((MainActivity)optiga.context).setResult(-99);
            ((MainActivity)optiga.context).finish();
        }
        super.onPostExecute(success);
    }

    @Override
    protected void onPostExecute(Object obj) {
        onAuthenticated((Boolean)obj);
    }
}
