/*
 * Checks, stores and reads licence keys, and supplies a trial licence when none is stored. A key
 * is hex text that decodes to a string. Its first 350 characters are a Base64 SHA256withRSA
 * signature over the remainder, verified against an RSA public key read from the classpath
 * resource spear.key.pub. The remainder is JSON, which is parsed into the Licence. loadKey
 * verifies a key, fills and persists the single licence row, then runs the registered change
 * callbacks. getLicence decodes the stored key again on every call. When no row exists, getLicence
 * returns an unsaved trial licence that expires at the installation trial end fixed in
 * postConstruct.
 */
package com.beltalio.spear.manager.licence.impl;

import com.beltalio.spear.businesslogic.settings.api.SettingsService;
import com.beltalio.spear.converter.impl.LicenceConverter;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.domain.entity.Licence;
import com.beltalio.spear.domain.entity.Settings;
import com.beltalio.spear.domain.exception.LicenceExpiredException;
import com.beltalio.spear.interfaces.Callback;
import com.beltalio.spear.manager.licence.api.LicenceService;
import com.beltalio.spear.utils.json.NodeParser;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.xml.bind.DatatypeConverter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LicenceServiceImpl implements LicenceService {

    @Autowired
    private DatabaseService databaseService;

    @Autowired
    private SettingsService settingsService;

    @Autowired
    private LicenceConverter licenceConverter;

    /**
     * Built by a field initializer during construction, before the autowired fields are set; it is
     * null when getPublicKey fails, because that method catches its own exceptions.
     */
    final PublicKey publicKey = getPublicKey();

    /**
     * Filled by postConstruct and used only as the expiration date of the unsaved trial licence.
     */
    Date installationTrialExpirationDate;

    /**
     * Run in registration order, and only after loadKey has persisted a key.
     */
    List<Callback> licenceChangeCallbacks = new ArrayList<>();

    @Override
    public Licence getLicence() {
        List<Licence> result = databaseService.getAll(Licence.class);
        Licence licence;
        // No stored licence, so build a trial one that is never saved here.
        if (result.size() == 0) {
            licence = new Licence();
            licence.setTrial(true);
            licence.setExpirationDate(installationTrialExpirationDate);
        }
        else {
            // Only the first stored row is used; its key is decoded and parsed again and passed to
            // the converter together with the entity.
            licence = result.get(0);
            try {
                licenceConverter.fromJson(licence, NodeParser.parse(decodeKey(decodeHex(licence.getKey()))));
            } catch (UnsupportedEncodingException e) {
                // On a decoding error the trace is printed and the entity is returned as loaded.
                e.printStackTrace();
            }
        }

        return licence;
    }

    @Override
    public Licence loadKey(String key) throws InvalidKeyException, LicenceExpiredException {
        Licence licence;
        try {
            // Decoded once; both the signature check and the JSON payload use this text.
            String decodedHex = decodeHex(key);
            Boolean valid = verifyKey(decodedHex);

            if (!valid) {
                throw new InvalidKeyException();
            }

            // Reuses the first existing row, so this method keeps a single licence: a new entity
            // is saved and an existing one is updated.
            List<Licence> result = databaseService.getAll(Licence.class);
            if (result.size() == 0) {
                licence = new Licence();
            }
            else {
                licence = result.get(0);
            }

            licence.setKey(key);
            licenceConverter.fromJson(licence, NodeParser.parse(decodeKey(decodedHex)));

            // An expiration that is not strictly after now is rejected before anything is
            // persisted or any callback runs.
            if (!licence.getExpirationDate().after(new Date())) {
                throw new LicenceExpiredException();
            }

            if (licence.getId() == null) {
                databaseService.save(licence);
            }
            else {
                databaseService.update(licence);
            }

            runLicenceChangeCallbacks();

            // Returns a freshly read licence rather than the entity just saved.
            return getLicence();
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidKeyException();
        } catch (SignatureException s) {
            throw new InvalidKeyException();
        } catch (UnsupportedEncodingException e) {
            throw new InvalidKeyException();
        } catch (IllegalArgumentException i) {
            throw new InvalidKeyException();
        }
    }

    @Override
    public Boolean isLicenceActive() {
        return !getLicence().isExpired();
    }

    @Override
    public void registerLicenceChangeCallback(Callback callback) {
        licenceChangeCallbacks.add(callback);
    }

    /**
     * Fixes the trial end once. On the first run it stores now plus 14 days in settings, and later
     * runs reuse that stored date, so a restart does not extend the trial. For example, a first
     * start at 10:00 gives a trial that ends at 10:00 fourteen days later.
     */
    @PostConstruct
    void postConstruct() {
        Settings settings = settingsService.getSpearSettings();
        if (settings.getInstallationTrialEnd() == null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.add(Calendar.DAY_OF_YEAR, 14);
            settings.setInstallationTrialEnd(cal.getTime());
            databaseService.update(settings);
        }

        // Read back from settings, so the first run and later runs take the date from the same
        // place.
        installationTrialExpirationDate  = settingsService.getSpearSettings().getInstallationTrialEnd();
    }

    private void runLicenceChangeCallbacks() {
        for (Callback callback : licenceChangeCallbacks) {
            callback.run();
        }
    }

    private PublicKey getPublicKey() {
        byte[] keyBytes;

        try {
            // The resource is read in one call sized by available(). The BEGIN and END marker
            // lines are stripped, and the Base64 body is decoded as an X.509 RSA public key.
            InputStream in = getClass().getClassLoader().getResourceAsStream("spear.key.pub");
            keyBytes = new byte[in.available()];
            in.read(keyBytes);
            in.close();

            String pubKey = new String(keyBytes, "UTF-8");
            // Removes dash-wrapped marker lines; the newline after the END marker is optional.
            pubKey = pubKey.replaceAll("(-+BEGIN PUBLIC KEY-+\\r?\\n|-+END PUBLIC KEY-+\\r?\\n?)", "");

            keyBytes = DatatypeConverter.parseBase64Binary(pubKey);

            X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory;
            keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(spec);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    private Boolean verifyKey (String key) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        // The signature is the first 350 characters, and the signed data is the rest, taken as
        // UTF-8 bytes.
        String signatureString = key.substring(0, 350);
        String dataString = key.substring(350, key.length());

        byte[] signature = DatatypeConverter.parseBase64Binary(signatureString);
        byte[] data = dataString.getBytes("UTF-8");

        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initVerify(publicKey);
        signer.update(data);
        return signer.verify(signature);
    }

    private String decodeHex (String key) throws UnsupportedEncodingException {
        // Hex pairs become bytes, which are read as UTF-8; for example, 7B7D becomes {}.
        return new String(DatatypeConverter.parseHexBinary(key), "UTF-8");
    }

    private String decodeKey (String key) {
        // Drops the signature prefix, leaving the JSON payload.
        return key.substring(350, key.length());
    }
}
