package st.jibe.sdk.client.filetransfer;

parcelable FileTransferServiceResult;
