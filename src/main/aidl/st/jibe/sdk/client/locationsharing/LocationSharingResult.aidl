package st.jibe.sdk.client.locationsharing;

parcelable LocationSharingResult;
