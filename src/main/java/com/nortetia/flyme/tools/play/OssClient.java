/*
 * Wraps one shared OSS SDK client that LicenseManager uses to read, probe and upload small objects
 * named by account id. The access key pair comes from U and is decrypted with a DES key made from
 * the md5 of the app's signature resource. The client uses path-style addressing against endPoint.
 * The synchronous methods block on the network and turn SDK errors into null or false, which
 * callers must treat as failure; LicenseManager calls them from its background check.
 */
package com.nortetia.flyme.tools.play;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.common.utils.DesCipher;
import com.nortetia.flyme.okhttp.U;
import com.nortetia.flyme.tools.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

public class OssClient {
    /**
     * Built on the first getInstance call; the context passed on later calls is ignored.
     */
    private static OssClient instance;
    /**
     * Holds the per-account license objects, each named by the account id.
     */
    public static String bucket = "flyme5";
    public static String updateBucket = "flymetools-update";
    /** The OSS endpoint; the system property "oss.endpoint" points it elsewhere. */
    public static String endPoint = System.getProperty("oss.endpoint", ConstUtils.NORTETIA_URL);

    private OSS oss;

    /**
     * The SDK client gets the application context, so the singleton does not hold on to the
     * caller's context.
     */
    private OssClient(Context context) {

        DesCipher appCipher = new DesCipher(StringUtils.md5(context.getString(R.string.app_sign_md5)));
        String accessKeyId = appCipher.decrypt(new U().getAccessKeyId());
        String accessKeySecret = appCipher.decrypt(new U().getAccessKeySecret());

        OSSPlainTextAKSKCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider(accessKeyId, accessKeySecret);

        // Buckets are addressed as endpoint/bucket/object, and the SDK's own HTTP DNS lookup is off.
        ClientConfiguration conf = new ClientConfiguration();
        conf.setPathStyleAccessEnable(true);
        conf.setHttpDnsEnable(false);
        oss = new OSSClient(context.getApplicationContext(), endPoint, credentialProvider, conf);
    }

    /**
     * Locking on the class ensures concurrent first calls build only one client.
     */
    public static OssClient getInstance(Context context) {
        synchronized (OssClient.class) {
            if (instance == null) {
                instance = new OssClient(context);
            }
            return instance;
        }

    }

    /**
     * Reads the whole object into memory in 2048-byte chunks and decodes it with the object's
     * Content-Encoding, or UTF-8 when that is empty. Any SDK or read error returns null, which
     * checkLicense treats as no record.
     */
    public String fetchText(String bucket, String objName) {
        GetObjectRequest get = new GetObjectRequest(bucket, objName);
        try {
            GetObjectResult getResult = oss.getObject(get);
            Log.d("Content-Length", "" + getResult.getContentLength());

            InputStream inputStream = getResult.getObjectContent();

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[2048];
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
                String encoding = getResult.getMetadata().getContentEncoding();
                if (!StringUtils.isNotEmpty(encoding)) {
                    encoding = "utf-8";
                }
                String content = outputStream.toString(encoding);
                outputStream.close();
                inputStream.close();
                return content;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (ClientException e) {
            e.printStackTrace();
        } catch (ServiceException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Decodes the same way as fetchText, but inside the SDK's completion callback. A read or
     * decode error goes to onFailure2 with the exception. A request failure passes the request and
     * only the ClientException argument.
     */
    public void fetchTextAsync(String bucket, String objName, final ResultCallback<String> callback) {
        GetObjectRequest get = new GetObjectRequest(bucket, objName);
        oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                InputStream inputStream = result.getObjectContent();
                try {
                    byte[] buffer = new byte[2048];
                    int len;
                    while ((len = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, len);
                    }
                    String encoding = result.getMetadata().getContentEncoding();
                    if (!StringUtils.isNotEmpty(encoding)) {
                        encoding = "utf-8";
                    }
                    String content = outputStream.toString(encoding);
                    // The callback runs before the streams are closed, and an exception it throws
                    // is reported through onFailure2.
                    callback.onSuccess2(content);
                    outputStream.close();
                    inputStream.close();
                } catch (Exception e) {
                    callback.onFailure2(request, e);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException e, ServiceException e1) {
                callback.onFailure2(request, e);
            }
        });
    }

    /**
     * Returns false both when the object is absent and when the SDK call fails, so callers cannot
     * tell the two apart.
     */
    public boolean objectExists(String bucket, String objectName) {
        try {
            boolean exist = oss.doesObjectExist(bucket, objectName);
            return exist;
        } catch (ClientException e) {
            e.printStackTrace();
        } catch (ServiceException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Blocking put of the local file under objectName. Returns true only when putObject returns
     * without an exception; the ETag and request id are only logged.
     */
    public boolean uploadFile(final String bucket, final String objectName, final File file) {
        PutObjectRequest put = new PutObjectRequest(bucket, objectName, file.getAbsolutePath());

        try {
            PutObjectResult uploadResult = oss.putObject(put);
            Log.d("PutObject", "UploadSuccess");
            Log.d("ETag", uploadResult.getETag());
            Log.d("RequestId", uploadResult.getRequestId());
            return true;
        } catch (ClientException e) {
            e.printStackTrace();
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * onSuccess2 does nothing by default, so a subclass only has to handle failure.
     */
    public static abstract class ResultCallback<T> {
        public void onSuccess2(T data) {

        }

        public abstract void onFailure2(GetObjectRequest request, Exception e);
    }
}
