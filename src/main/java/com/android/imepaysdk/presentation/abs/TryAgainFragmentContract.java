/*
 * Nested view contract that adds nothing to BaseContract's message and loading calls.
 */
package com.android.imepaysdk.presentation.abs;

public interface TryAgainFragmentContract {
    interface TryAgainFragmentViewContract extends BaseContract {

    }
}
