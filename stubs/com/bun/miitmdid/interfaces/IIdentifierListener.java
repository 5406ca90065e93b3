// Stand-in for the MSA OAID SDK (not served by Maven Central): told whether ids are supported, with their supplier.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
