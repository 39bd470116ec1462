package io.belrovel.android.ndualauth.nowirecore
