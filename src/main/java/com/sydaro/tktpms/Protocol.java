package com.sydaro.tktpms;

import android.content.Context;

import java.util.List;

/**
 * Each method returns the bytes of one receiver command. The commands fall into info, flashing,
 * learning, sensor data, configuration and trailer groups.
 */
public interface Protocol
{
    //информационные команды
    byte[] getInfo();                           //Получить версию FW и BOOTLOADER, МАС адрес

    byte[] setReset();                          //Сброс настроек, не подключенные датчики не стираются

    byte[] getHWVersion();

    byte[] getMac();                            //MAC-адрес ресивера

    //команды на прошивку
    byte[] startFlash();

    byte[] stopFlash();

    //команды на включение подключение датчика
    byte[] setLearnMode(int wheel_id);      // включение подключение датчика, число колеса или 0 - отключить

    //команды на получение информации о давлении температуре
    byte[] getSensorInfo();                     //Получить сводную инфу с датчика pressure status

    byte[] getSensorInfo(int wheel_id);     //Получить инфу с датчика на конкретном колесе: давление, температура, статус,

    byte[] getSensorId(int index);              //Получение идентификатора датчика по порядковому номеру

    // команды для установки настроек системы (параметров конфигурации)
    byte[] setSensorID(int sensorIndex, String sensorId); //передача нового идентификатора и смена датчика
    byte[] setPressureMin(List<Integer> pressureMin);     //выставляет предельное минимальное давление для всех колес
    byte[] setPressureMax(List<Integer> pressureMax);     //выставляет предельное максимальное давление для всех колес
    byte[] setTemperatureMax(List<Integer> tempMax);      //выставляет предельную максимальную температуру для всех колес
    byte[] setAxleFormula(List<Integer> axleFormula);
    /**
     * As a Java int, 0xFFFFFFFF is -1, so passing -1 means no driver id is set.
     */
    byte[] setDriverId(int driverId);           // Driver ID: 0xFFFFFFFF - not set
    /**
     * The name travels as two longs. Tire brand, model, ID and size and the V2 trailer names use
     * the same two-part form.
     */
    byte[] setVehicleName(long data1, long data2);      //Device number
    byte[] setChangePosition(int index, int whatPosition, int whereToChange, boolean isNeedToAutoExecute);    //выставляет позицию для датчика

    byte[] changeSensorPositionOlder(int whatPosition, int whereToChange); //выставляет позицию для датчика

    byte[] getTrailerIdConnected(); //список подключенных трейлеров

    byte[] getAxleFormula();

    byte[] setReceiverID(int receiver_id);

    byte[] setWorkMode(int wmode);              //включить TPM выключить TPMS

    byte[] setTrailerNumber(String trailerNumber);    //задает номер трейлера

    byte[] setTrailerConnect(String trailerMac);      //подключает трейлер с переданным мак адресом

    /**
     * The arguments here are index, state, isConnected. The V2 per-trailer variants take state,
     * isConnected, position instead, so the orders are easy to mix up.
     */
    byte[] setTrailerSettingsConnect(int index, int state, int isConnected); //изменяет настройки подключаемого датчика (состояние, положение…..)

    byte[] getTrailerNames(); //получение сохраненных имен трейлеров

    byte[] checkPinCode(String pinCode);

    byte[] setPinCode(String pinCode);

    byte[] getWorkMode(); //подключение tpms tpm

    byte[] setBluetoothName(String name);       //установка имени bluetooth

    byte[] getAxlePressureMin();

    byte[] getAxlePressureMax();

    byte[] getAxleTemperatureMax();

    byte[] getTireBrand(int position);

    byte[] getTireModel(int position);

    byte[] getTireID(int position);

    byte[] setTireBrand(int position, long data1, long data2);

    byte[] setTireModel(int position, long data1, long data2);

    byte[] setTireID(int position, long data1, long data2);

    byte[] getVehicleName();

    byte[] getTireSize(int position);

    byte[] setTireSize(int position, long data1, long data2);

    /**
     * Unlike the other commands, this one needs a Context.
     */
    byte[] getTireInfo(Context context, int position);



    byte[] setBTNameRemote(String nameRemote);

    byte[] setBTNambRemote(String nameRemote);

    //Trailer

    byte[] getTrailerName();

    byte[] getTrailerMac();

    //Trailer Version 2

    byte[] getTrailer1Settings();

    byte[] getTrailer2Names();

    /**
     * The V2 commands pick trailer 1, 2 or 3 by the number in the method name, not by an argument.
     */
    byte[] setTrailer1MacV2(String mac);

    byte[] setTrailer1NameV2(long data1, long data2);

    byte[] setTrailer1ConnectV2(String mac);

    byte[] setTrailer1SettingsConnectV2(int state, int isConnected, int position);

    byte[] getTrailer2IDConnected();

    byte[] getTrailer1Id();

    byte[] setTrailer2MavV2(String mac);

    byte[] setTrailer2MacV2(String mac);

    byte[] setTrailer2NameV2(long data1, long data2);

    byte[] setTrailer2ConnectV2(String mac);

    byte[] setTrailer2SettingsConnectV2(int state, int isConnected, int position);

    byte[] getTrailer3Settings();

    byte[] getTrailerIDConnected();

    byte[] getTrailer1AxleFormula();

    byte[] setTrailer3NameV2(long data1, long data2);

    byte[] setTrailer3ConnectV2(String mac);

    byte[] setTrailer3SettingsConnectV2(int state, int isConnected, int position);

    byte[] setTrailer3MacV2(String mac);

    byte[] getTrailer2Settings();

}
