package com.calvinex.guangzi.aidl;

parcelable UserInfo;
