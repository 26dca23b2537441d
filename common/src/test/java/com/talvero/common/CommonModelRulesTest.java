/*
 * Pins rules of shared model types: EditEntity revision checks, BaseQuery offset arithmetic,
 * DataScopeEnum lookup by value, and the Uuid7 generator's layout and time ordering. Each test
 * builds its own objects, so no state is shared between them.
 */
package com.talvero.common;

import static org.assertj.core.api.Assertions.*;

import com.talvero.common.base.BaseQuery;
import com.talvero.common.base.EditEntity;
import com.talvero.common.enums.DataScopeEnum;
import com.talvero.common.exception.BusinessException;
import com.talvero.common.exception.ConflictException;
import com.talvero.common.util.Uuid7;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class CommonModelRulesTest {

    @Test
    void checkRevisionComparesValuesNotIdentity() {
        EditEntity entity = new EditEntity();
        // 1000 lies outside the Long cache of -128 to 127, so the two boxed values are distinct
        // objects; the isNotSameAs check proves that checkRevision compares values and not
        // references.
        entity.setRevision(Long.valueOf(1000));
        Long sent = Long.valueOf(1000);
        assertThat(sent).isNotSameAs(entity.getRevision());
        entity.checkRevision(sent);
        // A differing revision is a ConflictException, while null or negative input is refused as
        // a BusinessException.
        assertThatThrownBy(() -> entity.checkRevision(999L)).isInstanceOf(ConflictException.class);
        assertThatThrownBy(() -> entity.checkRevision(null)).isInstanceOf(BusinessException.class);
        assertThatThrownBy(() -> entity.checkRevision(-1L)).isInstanceOf(BusinessException.class);
    }

    @Test
    void offsetIsExactOrRefused() {
        BaseQuery query = new BaseQuery();
        query.setPageNum(3);
        query.setPageSize(20);
        // The offset is (pageNum - 1) * pageSize: (3 - 1) * 20 = 40.
        assertThat(query.offset()).isEqualTo(40);
        query.setPageSize(200);
        query.setPageNum(10_737_419);
        // (10,737,419 - 1) * 200 = 2,147,483,600, still under Integer.MAX_VALUE of 2,147,483,647.
        // One page more would be 2,147,483,800, which offset refuses with IllegalArgumentException
        // instead of wrapping.
        assertThat(query.offset()).isEqualTo(2_147_483_600);
        query.setPageNum(10_737_420);
        assertThatIllegalArgumentException().isThrownBy(query::offset);
    }

    @Test
    void dataScopeByValue() {
        assertThat(DataScopeEnum.getByValue(3)).isEqualTo(DataScopeEnum.ORG);
        // A value with no matching constant gives null rather than an exception.
        assertThat(DataScopeEnum.getByValue(9)).isNull();
    }

    @Test
    void uuid7CarriesVersionVariantAndTimeOrder() throws InterruptedException {
        long before = System.currentTimeMillis();
        String first = Uuid7.next();
        // Shifting the top 64 bits right by 16 leaves the 48-bit millisecond timestamp, which must
        // fall between the two clock reads around the call.
        assertThat(UUID.fromString(first).getMostSignificantBits() >>> 16)
                .isBetween(before, System.currentTimeMillis());
        for (int i = 0; i < 500; i++) {
            UUID id = UUID.fromString(Uuid7.next());
            assertThat(id.version()).isEqualTo(7);
            // In java.util.UUID's numbering, variant 2 is the IETF variant.
            assertThat(id.variant()).isEqualTo(2);
        }
        // Sleeping 2 ms forces a later timestamp. The string comparison then checks order across
        // milliseconds, which holds because the timestamp leads the id.
        Thread.sleep(2);
        assertThat(first.compareTo(Uuid7.next())).isNegative();
    }
}
