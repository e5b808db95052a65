/*
 * Creates license quota keys for the book app, pairing the registry's book license with the count
 * ModelQueries returns for Book; both values are fetched once when the instance is constructed.
 */
package com.zensario.book.identity;

import com.zensario.base.domain.AppRegistry;
import com.zensario.base.license.License;
import com.zensario.book.domain.Book;
import com.zensario.model.ModelQueries;
import com.zensario.quota.LicenseQuota;

public final class BookIdentity {

    private final License license = AppRegistry.getAppLicense("book");
    private final int typeId = ModelQueries.count(Book.class);

    public final LicenseQuota createKey() {
        return new LicenseQuota(this.license, this.typeId);
    }

}
