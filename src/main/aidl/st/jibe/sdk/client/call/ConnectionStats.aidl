package st.jibe.sdk.client.call;

parcelable ConnectionStats;
