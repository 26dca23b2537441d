// Stand-in for the maker's licence module (activation code, machine binding), which cannot be had
// here and is not rebuilt. Without it no licence can be proven, so the system is never licensed.
package com.talvero.stubs.license;

import com.talvero.common.support.license.LicenseService;

import org.springframework.stereotype.Component;

/**
 * Always refuses. It reads no setting, date or flag, so nothing can turn it valid.
 */
@Component
public class RefusingLicenseService implements LicenseService {

    @Override
    public boolean isValid() {
        return false;
    }
}
