package st.jibe.sdk.client.ims;

parcelable ImsRegistrationState;
