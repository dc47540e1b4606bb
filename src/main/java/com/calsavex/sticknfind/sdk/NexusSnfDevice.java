/*
 * Drives one tag device through bonding, GATT connection, service discovery and teardown on the
 * Android Bluetooth stack. The manager calls handleUpdate or handleConnect as a repeated polling
 * step, and handleDisconnect to tear down. Each pass reads shared state (mConnectionState,
 * mBluetoothGatt, bond state, retry counters, mConnectionWaitTime) and takes one action: wait,
 * restart device search, bond, connect or disconnect. The inner NexusGattCallback receives stack
 * events, updates that same state and routes characteristic and descriptor results to the
 * LeTagService owning each GATT service. mBluetoothGatt is replaced under lockBluetoothGatt in
 * disconnect and in the disconnected callback, and the manager's mConnBusy lets only one device
 * connect at a time.
 */
package com.calsavex.sticknfind.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class NexusSnfDevice extends LeSnfDevice {
	static final String TAG = "NexusSnfDevice";
	/**
	 * Set when mStateChangeFail passes 2; the next pass past the wait window clears it, clears
	 * mWasInDiscovery and asks the manager to search again.
	 */
	boolean mResetBt = false; // Request a Bluetooth reset
	/**
	 * Counts consecutive handleUpdate passes that find the device bonding; it is zeroed on any
	 * pass that is not bonding.
	 */
	int mBondingCount = 0;
	/**
	 * Counts createBond attempts in handleUpdate; it is zeroed once a bonded but disconnected
	 * device is seen.
	 */
	int mCreateBondCount = 0;
	BluetoothDevice mDevice = null;
	/**
	 * Maps a GATT service UUID to its service object so getLeTagService can route callbacks;
	 * unknown UUIDs map to null.
	 */
	HashMap<UUID, LeTagService> mLeTagUUIDMap = null;
	/**
	 * Created lazily on the first handleUpdate or handleConnect and reused for every later
	 * connectGatt call.
	 */
	NexusGattCallback mGattCallback = null;

	public boolean wasInDiscovery() {
		return mWasInDiscovery;
	}

	public void setWasInDiscovery(boolean enable) {
		mWasInDiscovery = enable;
	}

	/**
	 * Calls the device's createBond through reflection on the declared method; any exception is
	 * printed and swallowed and the result is discarded, so bonding progress is only seen through
	 * isBonding and isBonded on later passes.
	 */
	public void createBond() {
		Class deviceClass = BluetoothDevice.class;
		try {
			Method method = deviceClass.getDeclaredMethod("createBond",
					new Class[0]);
			method.invoke(getBtDevice(), new Object[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same reflective pattern as createBond; failures are printed and swallowed.
	 */
	public void removeBond() {
		Class deviceClass = BluetoothDevice.class;
		try {
			Method method = deviceClass.getDeclaredMethod("removeBond",
					new Class[0]);
			method.invoke(getBtDevice(), new Object[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when a GATT handle existed. When connected (state 2) it only requests a
	 * disconnect and keeps the handle, so the disconnected callback closes it; otherwise the
	 * handle is closed and dropped at once. With no handle it just marks the state 0 and returns
	 * false.
	 */
	protected boolean disconnect() {
		synchronized (lockBluetoothGatt) {
			boolean ret = false;
			if (null != mBluetoothGatt) {
				if (2 == mConnectionState) {
					mBluetoothGatt.disconnect();
				} else {
					mBluetoothGatt.disconnect();
					mBluetoothGatt.close();
					Log.d(TAG, "Null mBluetoothGatt");
					mBluetoothGatt = null;
				}
				// Extends the wait only if it has already passed: with now 10000 and a wait of
				// 9000 it becomes 12083, while a wait of 11000 stays as it is. The polling methods
				// do nothing else until it expires.
				if (System.currentTimeMillis() > mConnectionWaitTime) {
					mConnectionWaitTime = System.currentTimeMillis()
							+ 2083L;
				}
				ret = true;
			} else {
				mConnectionState = 0;
			}
			return ret;
		}
	}

	// Reset the bonding counters.
	@Override
	public void reset() {
		// Only the two bonding counters are cleared; connection state and the other retry counters
		// are left as they are.
		mCreateBondCount = 0;
		mBondingCount = 0;
	}

	/**
	 * The map ties mServiceUUIDs entries 0, 1 and 2 to the link info, firmware loader and command
	 * services, so that array's order must match these objects.
	 */
	public NexusSnfDevice(NexusDeviceManager manager,
			LeSnfDeviceDelegate delegate, BluetoothDevice dev) {
		super(manager, delegate);
		mDevice = dev;
		mCmdService = new SnfCmdService(2, this);
		mLinkInfoService = new LinkInfoService(0, this);
		mFwLoadService = new FirmwareLoaderService(1, this);
		mLeTagUUIDMap = new HashMap<UUID, LeDevice.LeTagService>();
		mLeTagUUIDMap.put(UUID.fromString(mServiceUUIDs[0]),
				mLinkInfoService);
		mLeTagUUIDMap.put(UUID.fromString(mServiceUUIDs[1]),
				mFwLoadService);
		mLeTagUUIDMap.put(UUID.fromString(mServiceUUIDs[2]), mCmdService);
	}

	/**
	 * Returns true when the manager must search (mWasInDiscovery false) or when discovery is done,
	 * the device id is set and mLeTagData is empty; every other path returns false. This variant
	 * requires a bond: unbonded devices get createBond, and a bonded but disconnected device gets
	 * connectGatt with autoConnect true.
	 */
	public boolean handleUpdate() {
		boolean ret = false;
		if (!mManager.mConnectDevices.contains(this)) {
			return ret;
		}
		if (mGattCallback == null)
			mGattCallback = new NexusGattCallback();
		((NexusDeviceManager) mManager).mSearchDevice = false;
		if (!(mManager.mBta.isEnabled()))
			return ret;
		if (mWasInDiscovery == false) {
			((NexusDeviceManager) mManager).mSearchDevice = true;
			return true;
		}
		if (isBonding()) {
			Log.d(TAG, "Bonding");
			// The check is true when the old value is 14, so the fifteenth consecutive bonding
			// pass reports an error; resetting to 7 repeats it every eighth pass after that.
			if (13 < mBondingCount++) {
				mBondingCount = 7;
				mDelegate
						.internalError(this, 2,
								"Connection progress is experiencing problems.");
			}
		} else {
			mBondingCount = 0;
		}
		// Wait for reestablish connection
		if (System.currentTimeMillis() < mConnectionWaitTime) {
			Log.i(TAG, "Wait for Reconnect");
		}
		// Bluetooth failure: restart device search
		else if (mResetBt == true) {
			mWasInDiscovery = false;
			mResetBt = false;
			((NexusDeviceManager) mManager).mSearchDevice = true;
			mConnectionAttemptCnt = 0;
			try {
				Thread.sleep(1000);
			} catch (Exception ex) {
			}
		} else if (isBonded() || isBonding()) {
			if (isConnected() == false && isBonded() == true) {
				mCreateBondCount = 0;
				if (null != mBluetoothGatt) {
					// mConnectionAttemptCnt starts at 31 on connect, so a handle that stays
					// unconnected is dropped on the 32nd pass, when the old value is 0.
					if (mConnectionAttemptCnt-- <= 0) {
						setConnBusy(false);
						disconnect();
					}
				} else if (2 < mStateChangeFail++) {
					mStateChangeFail = 0;
					mResetBt = true;
				} else if (((NexusDeviceManager) mManager).mConnBusy == false) {
					setConnBusy(true);
					mConnectionAttemptCnt = 31;
					// mBluetoothGatt is null on this branch, so this call only sets
					// mConnectionState to 0 before the new connect.
					disconnect();
					mServiceFlags = 0;
					mRequestedServiceFlags = 0;
					mBluetoothGatt = mDevice.
					  connectGatt(((NexusDeviceManager) mManager).mContext,
					  true, mGattCallback);
					Log.d(TAG, "After connect: " + mBluetoothGatt);
				} else {
					Log.i(TAG, "Another Dev busy");
				}
			} else if (mServiceDiscoveryTime != 0
					&& mServiceDiscoveryTime + 30000L < System
							.currentTimeMillis()) {
				mServiceDiscoveryTime = 0;
				disconnect();
			} else if (isDiscoveryDone()) {
				if (mDeviceIdSet) {
					if (mLeTagData.isEmpty()) {
						return true;
					}
				}
			}
		} else {
			if (isConnected()) {
				setConnBusy(false);
				disconnect();
			} else {
				Log.d(TAG, "CreateBond");
				// True from the seventh attempt on (old value 6 or more), and every later attempt
				// reports the error again.
				if (5 < mCreateBondCount++) {
					mDelegate
							.internalError(this, 2,
									"Connection progress is experiencing problems.");
				}
				createBond();
			}
		}
		return ret;
	}

	@Override
	public boolean handleConnect() {
		boolean ret = false;
		if (!mManager.mConnectDevices.contains(this)) {
			return ret;
		}
		if (mGattCallback == null)
			mGattCallback = new NexusGattCallback();
		((NexusDeviceManager) mManager).mSearchDevice = false;
		if (!(mManager.mBta.isEnabled()))
			return ret;
		if (mWasInDiscovery == false) {
			((NexusDeviceManager) mManager).mSearchDevice = true;
			return true;
		}
		// Wait for reestablish connection
		if (System.currentTimeMillis() < mConnectionWaitTime) {
			Log.i(TAG, "Wait for Reconnect");
		}
		// Bluetooth failure: restart device search
		else if (mResetBt == true) {
			mWasInDiscovery = false;
			mResetBt = false;
			((NexusDeviceManager) mManager).mSearchDevice = true;
			mConnectionAttemptCnt = 0;
			try {
				Thread.sleep(1000);
			} catch (Exception ex) {
			}
		} else if (isBonded()) {
			removeBond();
		} else if (isConnected() == false) {
			// State 1 is set by the worker thread before connectGatt returns, so a connect in
			// flight counts as pending even while the handle is still null.
			if (mBluetoothGatt != null
					|| mConnectionState == 1) {
				if (mConnectionAttemptCnt-- <= 0) {
					setConnBusy(false);
					disconnect();
				}
			} else if (2 < mStateChangeFail++) {
				mStateChangeFail = 0;
				mResetBt = true;
			} else if (((NexusDeviceManager) mManager).mConnBusy == false) {
				setConnBusy(true);
				mConnectionAttemptCnt = 31;

				final NexusSnfDevice device = this;
				// If a handle turned up since the branch check, this pass stops with false and the
				// next one retries.
				if (disconnect())
					return false;
				mServiceFlags = 0;
				mRequestedServiceFlags = 0;

				Thread test = new Thread() {
					@Override
					public void run() {
						// Set before connectGatt so isConnecting and the pending check above see
						// the attempt while the handle is still null.
						mConnectionState = 1;
						// autoConnect is false only for the very first connect of this object
						// (mConnectCounter 0), and true for every later one.
						mBluetoothGatt = mDevice.
						  connectGatt(((NexusDeviceManager) mManager).mContext,
						  mConnectCounter++ == 0 ? false : true,
						  mGattCallback);
						Log.d(TAG,
								"After connect: " + mBluetoothGatt);
						if (mBluetoothGatt == null) {
							mDelegate.internalError(device, 0, "There are too many Bluetooth LE devices nearby for a connection. This is due to Samsung limitations.");
						}
						// If a state callback has already cleared mConnBusy by the time
						// connectGatt returns, the delegate gets error code 1 and the link is
						// dropped.
						if (((NexusDeviceManager) mManager).mConnBusy == false) {
							mDelegate.internalError(device, 1, "Please restart phone");
							disconnect();
						}
					}
				};
				test.start();
			} else {
				Log.i(TAG, "Another Dev busy");
			}
		} else if (mServiceDiscoveryTime != 0
				&& mServiceDiscoveryTime + 30000L < System
						.currentTimeMillis()) {
			mServiceDiscoveryTime = 0;
			disconnect();
		} else if (isDiscoveryDone()) {
			if (mDeviceIdSet) {
				if (mLeTagData.isEmpty()) {
					return true;
				}
			}
		}
		return ret;
	}

	@Override
	public boolean handleDisconnect() {
		boolean ret = false;
		Log.i(TAG, "checkForDisconnect: " + mIgnoreDisconnects);
		// If no disconnected callback arrived within 4 s of the last request, the state is forced
		// to 0 so later passes stop waiting for it.
		if (mDisconnectTimeout != 0
				&& mDisconnectTimeout + 4000 < System.currentTimeMillis()) {
			Log.e(TAG, "Error disconnecting cb missing");
			mDisconnectTimeout = 0;
			mConnectionState = 0;
		}
		// Each call consumes one ignored disconnect; the call that brings the count to zero
		// reports a firmware update timeout instead of disconnecting.
		if (mIgnoreDisconnects > 0) {
			--mIgnoreDisconnects;
			if (mIgnoreDisconnects == 0) {
				mDelegate.didTimeoutFirmwareUpdate(this);
			}
			return ret;
		}

		if (null != mBluetoothGatt) {
			Boolean status = startNotifications(false);
			Log.i(TAG, "startNotifications: " + status);
		}
		try {
			// Blocks the calling thread for 1 s after notifications are turned off and before the
			// disconnect.
			Thread.sleep(1000);
		} catch (Exception exp) {
		}

		if (disconnect()) {
			mDisconnectTimeout = System.currentTimeMillis();
		} else {
			ret = true;
		}
		return ret;
	}

	/**
	 * A null list means the services are read from mBluetoothGatt; if that handle is also gone the
	 * delegate is told and the device is torn down.
	 */
	public void discoveredServices(List<BluetoothGattService> gattServices) {
		List<BluetoothGattService> sList;
		if (gattServices != null) {
			sList = gattServices;
		} else if (mBluetoothGatt == null) {
			mDelegate
					.internalError(this, 0,
							"BluetoothGatt destroyed by stack.");
			handleDisconnect();
			return;
		} else {
			sList = mBluetoothGatt.getServices();
			// Keep the first discovered service list in the manager
			if (((NexusDeviceManager) mManager).sList == null)
				((NexusDeviceManager) mManager).sList = sList;
		}

		mDelegate.didDiscoverLeSnfDevice(this, sList.toArray());
		mDiscoverCharIndex = 0;
		mLeTagData.clear();
		mIsPending = false;

		// The command and link info checks are exclusive, but the firmware loader check is
		// separate, so every entry is tested against it as well.
		for (int index = 0; index < sList.size(); ++index) {
			Log.i(TAG, sList.get(index).getUuid().toString());
			if (mCmdService.mServicePath.equals(sList.get(index).getUuid()
					.toString())) {
				Log.i(TAG, "Service Enabled");
				mCmdService.init(sList.get(index), true);
			} else if (mLinkInfoService.mServicePath.equals(sList.get(index)
					.getUuid().toString())) {
				Log.i(TAG, "Service Enabled");
				mLinkInfoService.init(sList.get(index), true);
			}
			if (mFwLoadService.mServicePath.equals(sList.get(index).getUuid()
					.toString())) {
				Log.i(TAG, "Service Enabled");
				mFwLoadService.init(sList.get(index), false);
			}
		}

		// When no command service was discovered, a local one with three fixed characteristics
		// stands in for it, so characteristic discovery still runs before the delegate is told the
		// firmware is too old.
		if (mCmdService.mGattService != null) {
			mCmdService.onDiscoverCharacteristics();
		} else {
			Log.i(TAG, "Service Restore");
			BluetoothGattService lastKnownSmartFinderService = new BluetoothGattService(
					UUID.fromString(mCmdService.mServicePath),
					BluetoothGattService.SERVICE_TYPE_PRIMARY);
			lastKnownSmartFinderService
					.addCharacteristic(new BluetoothGattCharacteristic(
							UUID.fromString("8ebe9041-413b-4641-8efa-d922470dd636"),
							BluetoothGattCharacteristic.PROPERTY_READ, 0));
			lastKnownSmartFinderService
					.addCharacteristic(new BluetoothGattCharacteristic(
							UUID.fromString("673e2b62-5b2c-4bb0-876d-87bcaa06d66f"),
							BluetoothGattCharacteristic.PROPERTY_READ
									| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
									| BluetoothGattCharacteristic.PROPERTY_WRITE,
							0));
			lastKnownSmartFinderService
					.addCharacteristic(new BluetoothGattCharacteristic(
							UUID.fromString("8da71352-6804-4fc0-b8dd-34a5389ed0d0"),
							BluetoothGattCharacteristic.PROPERTY_READ
									| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
									| BluetoothGattCharacteristic.PROPERTY_WRITE,
							0));
			mCmdService.init(lastKnownSmartFinderService, true);
			mCmdService.onDiscoverCharacteristics();
			mDelegate
					.internalError(this, 0,
							"Sticker firmware is too old.");
		}
	}

	@Override
	public boolean isConnecting() {
		// Any existing handle counts as connecting, even once the state is 2.
		if (null == mBluetoothGatt) {
			return (mConnectionState == 1);
		} else {
			return true;
		}
	}

	@Override
	public boolean isConnected() {
		return (mConnectionState == 2);
	}

	@Override
	public boolean isDisconnected() {
		return (mConnectionState == 0);
	}

	@Override
	public boolean isBonding() {
		return getBtDevice().getBondState() == BluetoothDevice.BOND_BONDING;
	}

	@Override
	public boolean isBonded() {
		return getBtDevice().getBondState() == BluetoothDevice.BOND_BONDED;
	}

	@Override
	public boolean isFirmwareLoadActive() {
		return mFirmwareLoadActive;
	}

	@Override
	public boolean isDiscoverCharExpired() {
		return (mLinkInfoService.isDiscoverTimeStampExpired()
				|| mCmdService.isDiscoverTimeStampExpired() || mFwLoadService
					.isDiscoverTimeStampExpired());
	}

	@Override
	public boolean isDiscoveryDone() {
		// Discovery is done only when every requested flag is set and at least one flag is set;
		// both 0 gives false.
		boolean ret = (mServiceFlags == mRequestedServiceFlags) ? true : false;
		ret = ret && (mServiceFlags != 0);
		return ret;
	}

	public void setBtDevice(BluetoothDevice dev) {
		mDevice = dev;
	}

	@Override
	public BluetoothDevice getBtDevice() {
		return mDevice;
	}

	@Override
	protected void addGattService(Object key, LeTagService service) {
		// Does nothing when there is no manager.
		if (mManager != null) {
			mManager.mServiceGattMap.put(key, service);
		}
	}

	LeTagService getLeTagService(BluetoothGattService service) {
		return mLeTagUUIDMap.get(service.getUuid());
	}

    /**
     * Each callback resolves the owning service through getLeTagService and drops events for
     * services that are not in the map.
     */
    class NexusGattCallback extends BluetoothGattCallback {
	    @Override
	    public void onConnectionStateChange(BluetoothGatt gatt, int status,
		    int newState) {
		// Every state event resets the three services and clears mConnBusy, and the delegate hears
		// the status both before and after the state is updated.
		Log.e(TAG, "Connection State Change: " + status + " :: " + newState);
		((NexusDeviceManager) mManager).getDeviceDelegate()
			.didChangeState(NexusSnfDevice.this, status);
		mLinkInfoService.reset();
		mCmdService.reset();
		mFwLoadService.reset();
		setConnBusy(false);
		if (newState == BluetoothProfile.STATE_CONNECTED) {
		    if (status == BluetoothGatt.GATT_SUCCESS) {
			// A repeated connected event is ignored, so discovery is not started twice.
			if (mConnectionState == 2) {
			    return;
			}
			mDeviceIdSet = false;
			Log.i(TAG, "Connected to LE server: " + gatt);
			mConnectionState = 2;
			mStateChangeFail = 0;
			mServiceDiscoveryTime = System.currentTimeMillis();
			// Both branches start discovery on the callback's gatt argument; mBluetoothGatt can
			// still be null here while connectGatt has not yet returned on the worker thread.
			if (mBluetoothGatt != null) {
				Log.i(TAG, "Attempting to start bluetothGatt service discovery:"
						+ gatt.discoverServices());
			} else if (gatt != null) {
				Log.i(TAG, "Attempting to start gatt service discovery:"
						+ gatt.discoverServices());
			}
		    } else {
			mStateChangeFail = 0;
			mConnectionState = 0;
			disconnect();
		    }
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			mDisconnectTimeout = 0;
			mConnectionState = 0;
			Log.i(TAG, "Disconnected from GATT server.");
			mConnectionAttemptCnt = 0;
			// Closing and clearing the handle under the lock mirrors disconnect, and the wait
			// window stops the polling methods from reconnecting at once.
			synchronized (lockBluetoothGatt) {
				if (null != mBluetoothGatt) {
					mBluetoothGatt.close();
					Log.d(TAG, "Null mBluetoothGatt");
					mBluetoothGatt = null;
				}
				if (System.currentTimeMillis() > mConnectionWaitTime) {
					mConnectionWaitTime = System.currentTimeMillis()
							+ 2083L;
				}
			}
			if (isBonded()) {
				removeBond();
			}
		} else {
			Log.i(TAG, "Failed State.");
			mConnectionAttemptCnt = 0;
		}
		// Each failed status feeds mStateChangeFail, which makes the polling methods request a
		// Bluetooth reset once it passes 2.
		if (status != BluetoothGatt.GATT_SUCCESS) {
		    ++mStateChangeFail;
		}
		((NexusDeviceManager) mManager).getDeviceDelegate()
			.didChangeState(NexusSnfDevice.this, status);
	    }

	    @Override
	    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		// Success clears the discovery timeout. A failure is only logged, and the 30 s timeout in
		// the polling methods then drops the link.
		if (status == BluetoothGatt.GATT_SUCCESS) {
			mServiceDiscoveryTime = 0;
			discoveredServices(null);
		} else {
			Log.w(TAG, "onServicesDiscovered received: " + status);
		}
	    }

	    @Override
	    public void onCharacteristicRead(BluetoothGatt gatt,
		    BluetoothGattCharacteristic characteristic, int status) {
		LeTagService s = getLeTagService(characteristic.getService());
		if (s != null) {
		    if (status == BluetoothGatt.GATT_SUCCESS) {
			mReadCharFail = 0;
			s.onCharacteristicRead(characteristic);
		    } else {
			Log.i(TAG, "onCharacteristicRead failed");
			// Success zeroes the counter. The first four consecutive failures go to
			// onCharacteristicReadFail, and the fifth (old value 4) disconnects and reconnects
			// after 1000 ms.
			if (3 < mReadCharFail++) {
				mReadCharFail = 0;
				disconnectWaitReconnect(1000L);
			} else {
				onCharacteristicReadFail(s, status);
			}
		    }
		} else {
			Log.i(TAG, "LeTagService unkown");
		}
	    }

	    @Override
	    public void onCharacteristicWrite(BluetoothGatt gatt,
		    BluetoothGattCharacteristic characteristic, int status) {
		Log.e(TAG, characteristic.getService().getUuid().toString());
		LeTagService s = getLeTagService(characteristic.getService());
		if (s != null) {
		    if (status == BluetoothGatt.GATT_SUCCESS) {
			mWriteCharFail = 0;
			s.onCharacteristicWrite(characteristic);
		    } else {
			Log.i(TAG, "onCharacteristicWrite failed: "
					+ characteristic.getValue());
			// Same counting as reads: the fifth consecutive write failure disconnects and
			// reconnects after 1000 ms, and earlier ones go to onCharacteristicWriteFail.
			if (3 < mWriteCharFail++) {
				mWriteCharFail = 0;
				disconnectWaitReconnect(1000L);
			} else {
				onCharacteristicWriteFail(s, status);
			}
		    }
		} else {
			Log.i(TAG, "LeTagService unkown");
		}
	    }

	    @Override
	    public void onCharacteristicChanged(BluetoothGatt gatt,
		    BluetoothGattCharacteristic characteristic) {
		LeTagService s = getLeTagService(characteristic.getService());
		if (s != null) {
		    // Notifications are forwarded without any status check.
		    s.onValueChanged(characteristic);
		}
	    }

	    @Override
	    public void onDescriptorRead(BluetoothGatt gatt,
		    BluetoothGattDescriptor descriptor, int status) {
	    }

	    @Override
	    public void onDescriptorWrite(BluetoothGatt gatt,
		    BluetoothGattDescriptor descriptor, int status) {
		LeTagService s = getLeTagService(descriptor.getCharacteristic()
			.getService());
		// Only successful descriptor writes are forwarded; failed ones are dropped without a log.
		if (s != null && status == BluetoothGatt.GATT_SUCCESS) {
		    s.onSetDescriptorValueResult(descriptor);
		}
	    }

	    @Override
	    public void onReliableWriteCompleted(BluetoothGatt gatt,
		    int status) {
	    }

	    @Override
	    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi,
		    int status) {
	    }
	}
}
