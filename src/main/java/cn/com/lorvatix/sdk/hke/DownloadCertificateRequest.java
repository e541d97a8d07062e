/*
 * Downloads a certificate through the native connection, then reads the certificate manager's list
 * and delivers its last entry. An empty list after a reported success is turned into an
 * HKEException with code 268566537.
 */
package cn.com.lorvatix.sdk.hke;

import cn.com.lorvatix.sdk.hke.data.CFCACertificate;
import cn.com.lorvatix.sdk.hke.data.JniResult;
import cn.com.lorvatix.sdk.hke.util.ErrorUtils;

import java.util.List;

class DownloadCertificateRequest extends ApiRequest<CFCACertificate> {

    DownloadCertificateRequest(Response.Listener<CFCACertificate> listener,
                               Response.ErrorListener errorListener) {
        super(listener, errorListener);
    }

    @Override
    void validate() throws HKEException {
        // do nothing
    }

    @Override
    Response<CFCACertificate> perform(NativeApiConnection connection)
            throws HKEException {
        JniResult<Void> result = connection.downloadCertificate();
        if (result.isSuccess()) {
            List<CFCACertificate> certificates = connection.getCertificatesManager()
                    .getCertificates();
            // The native call can report success yet leave the list empty; this guard keeps
            // get(size - 1) from being asked for index -1.
            if (certificates.size() == 0) {
                throw new HKEException(268566537,
                        ErrorUtils.formatErrorMessage(268566537,
                                "DownloadCertificate", "Download certificate error"));
            }

            // The last element is delivered; with three certificates held, index 2 is returned.
            return Response.success(certificates.get(certificates.size() -1));

        } else {
            throw result.getException();
        }
    }
}
