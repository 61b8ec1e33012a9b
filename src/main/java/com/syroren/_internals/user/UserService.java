/*
 * Declares one operation that takes an optional tag set and an optional completion to report its
 * outcome.
 */
package com.syroren._internals.user;

import android.support.annotation.Nullable;

import com.syroren._internals.utility.RichCompletion;

import java.util.Set;

public interface UserService {
	void setTags(@Nullable Set<String> tags, @Nullable RichCompletion completion);
}
