-- evo schema, version 1 (Flyway, MariaDB): the tables of the Hibernate entities of parts 001-002
-- and evo/src/main/java, as their JPA mappings define them (Hibernate's default naming: columns
-- carry the field names), plus schema_version, the one-row table of the Java update scripts'
-- version (SchemaVersionService), the one configuration row (ConfigurationEntity, id 1) that the
-- services read, and the two built-in alarm classes that points, devices and traps fall back to
-- (AlarmClassService: DEFAULT_ALARM_ID, INFO_ALARM_ID).

create table AlarmClassEntity (
   id varchar(36) not null,
    createdBy varchar(255),
    createdDateTime bigint not null,
    lastUpdatedBy varchar(255),
    updatedDateTime bigint not null,
    version integer not null,
    name varchar(255),
    primary key (id)
) engine=InnoDB;

create table asset (
   id varchar(36) not null,
    createdBy varchar(255),
    createdDateTime bigint not null,
    lastUpdatedBy varchar(255),
    updatedDateTime bigint not null,
    version integer not null,
    assetTag varchar(255),
    assetType varchar(255),
    deRatingPercentage double precision not null,
    depth double precision not null,
    enclosureSlot integer not null,
    facePlatePower double precision not null,
    installDate bigint not null,
    make varchar(255),
    model varchar(255),
    name varchar(255) not null,
    notes varchar(2048),
    orientation varchar(255),
    position integer not null,
    powerSource varchar(255),
    serialNumber varchar(255),
    slots integer not null,
    status varchar(255),
    uHeight integer not null,
    warrantyExpiration bigint not null,
    weight double precision not null,
    contact_id varchar(36),
    enclosure_id varchar(36),
    rack_id varchar(36),
    primary key (id)
) engine=InnoDB;

create table asset_custom_field (
   id varchar(36) not null,
    name varchar(255) not null,
    value varchar(2048),
    asset_id varchar(36),
    primary key (id)
) engine=InnoDB;

create table backup_job_details (
   id varchar(36) not null,
    backupName varchar(255),
    includeHistories bit not null,
    job_id varchar(36) not null,
    job_batch_id varchar(36) not null,
    primary key (id)
) engine=InnoDB;

create table bacnet_network_config (
   id varchar(36) not null,
    networkNumber integer,
    objectId integer,
    primary key (id)
) engine=InnoDB;

create table circuit (
   id varchar(36) not null,
    createdBy varchar(255),
    createdDateTime bigint not null,
    lastUpdatedBy varchar(255),
    updatedDateTime bigint not null,
    version integer not null,
    circuitType varchar(255),
    isInput bit not null,
    name varchar(255) not null,
    phase varchar(255),
    position integer not null,
    collection_id varchar(36),
    device_id varchar(36),
    rack_id varchar(36),
    rack_feed_id varchar(36),
    tenant_id varchar(36),
    primary key (id)
) engine=InnoDB;

create table collection (
   id varchar(36) not null,
    createdBy varchar(255),
    createdDateTime bigint not null,
    lastUpdatedBy varchar(255),
    updatedDateTime bigint not null,
    version integer not null,
    primary key (id)
) engine=InnoDB;

create table collection_input_point (
   collection_id varchar(36) not null,
    point_id varchar(36) not null
) engine=InnoDB;

create table collection_tag (
   id varchar(36) not null,
    tag varchar(255),
    tagType varchar(255),
    point_id varchar(36),
    collection_id varchar(36) not null,
    primary key (id)
) engine=InnoDB;

create table configuration (
   id bigint not null,
    isAdminPasswordSet bit not null,
    isJobManagerEnabled bit not null,
    isSchedulerEnabled bit not null,
    jobManagerShutdownTimeout integer not null,
    jobManagerThreadCount integer not null,
    niagaraAdminPassword varchar(255),
    niagaraAdminUserName varchar(255),
    niagaraServersRetrieve varchar(255),
    niagaraServersUpdate varchar(255),
    schedulerShutdownTimeout integer not null,
    schedulerThreadCount integer not null,
    systemName varchar(255),
    unitConversion varchar(255),
    primary key (id)
) engine=InnoDB;

create table contact (
   id varchar(36) not null,
    createdBy varchar(255),
    createdDateTime bigint not null,
    lastUpdatedBy varchar(255),
    updatedDateTime bigint not null,
    version integer not null,
    name varchar(255) not null,
    primary key (id)
) engine=InnoDB;

create table dashboard (
   id varchar(36) not null,
    createdBy varchar(255),
    createdDateTime bigint not null,
    lastUpdatedBy varchar(255),
    updatedDateTime bigint not null,
    version integer not null,
    device_id varchar(36),
    group_id varchar(36),
    rack_id varchar(36),
    tenant_id varchar(36),
    primary key (id)
) engine=InnoDB;

create table dashboard_item_container (
   id varchar(36) not null,
    dashboardItemType varchar(255),
    height integer not null,
    name varchar(255),
    width integer not null,
    xLocation integer not null,
    yLocation integer not null,
    reportlet_id varchar(36),
    dashboard_id varchar(36) not null,
    primary key (id)
) engine=InnoDB;

create table device (
   id varchar(36) not null,
    createdBy varchar(255),
    createdDateTime bigint not null,
    lastUpdatedBy varchar(255),
    updatedDateTime bigint not null,
    version integer not null,
    dateOfInstallation bigint,
    dateOfManufacture bigint,
    description varchar(255),
    deviceType varchar(255),
    enabled bit,
    enclosureColumns integer,
    enclosureLayout varchar(255),
    enclosurePhase varchar(255),
    enclosurePositions integer,
    locationDetail varchar(255),
    modelNumber varchar(255),
    name varchar(255),
    serialNumber varchar(255),
    url varchar(255),
    collection_id varchar(36),
    contact_id varchar(36),
    device_template_id varchar(36),
    location_id varchar(36),
    network_config_id varchar(36),
    primary key (id)
) engine=InnoDB;

create table device_template (
   id varchar(36) not null,
    createdBy varchar(255),
    createdDateTime bigint not null,
    lastUpdatedBy varchar(255),
    updatedDateTime bigint not null,
    version integer not null,
    circuitCount integer,
    description varchar(255),
    deviceKpi1 varchar(255),
    deviceKpi2 varchar(255),
    deviceKpi3 varchar(255),
    filePath varchar(255),
    make varchar(255),
    model varchar(255),
    modelNumber varchar(255),
    name varchar(255),
    networkProtocol varchar(255),
    pointsCount integer,
    systemManaged bit,
    templateVersion integer not null,
    primary key (id)
) engine=InnoDB;

create table `group` (
   id varchar(36) not null,
    createdBy varchar(255),
    createdDateTime bigint not null,
    lastUpdatedBy varchar(255),
    updatedDateTime bigint not null,
    version integer not null,
    defaultRootGroup bit,
    description varchar(255),
    name varchar(255),
    rootGroupOrder integer,
    collection_id varchar(36),
    contact_id varchar(36),
    location_id varchar(36),
    parent_group_id varchar(36),
    root_group_id varchar(36),
    primary key (id)
) engine=InnoDB;

create table group_device (
   group_id varchar(36) not null,
    device_id varchar(36) not null
) engine=InnoDB;

create table group_rack (
   group_id varchar(36) not null,
    rack_id varchar(36) not null
) engine=InnoDB;

create table group_tenant (
   group_id varchar(36) not null,
    tenant_id varchar(36) not null
) engine=InnoDB;

create table group_view_set (
   id varchar(36) not null,
    group_id varchar(36) not null,
    view_set_id varchar(36) not null,
    primary key (id)
) engine=InnoDB;

create table job (
   id varchar(36) not null,
    createdBy varchar(255),
    createdDateTime bigint not null,
    lastUpdatedBy varchar(255),
    updatedDateTime bigint not null,
    version integer not null,
    locale varchar(255),
    message varchar(255),
    status varchar(255),
    statusTime bigint not null,
    job_batch_id varchar(36) not null,
    primary key (id)
) engine=InnoDB;

create table job_batch (
   id varchar(36) not null,
    createdBy varchar(255),
    createdDateTime bigint not null,
    lastUpdatedBy varchar(255),
    updatedDateTime bigint not null,
    version integer not null,
    acknowledged bit not null,
    batchName varchar(255),
    batchType varchar(255),
    status varchar(255),
    primary key (id)
) engine=InnoDB;

create table location (
   id varchar(36) not null,
    createdBy varchar(255),
    createdDateTime bigint not null,
    lastUpdatedBy varchar(255),
    updatedDateTime bigint not null,
    version integer not null,
    name varchar(255) not null,
    primary key (id)
) engine=InnoDB;

create table modbus_device_poll_config (
   id varchar(36) not null,
    consecutivePointsToPoll integer,
    enabled bit,
    name varchar(255),
    pollConfigDataType varchar(255),
    readGroupSize integer,
    readStatusErrorCode integer,
    readStatusErrorDescription varchar(255),
    startAddressType varchar(255),
    startAddressValue varchar(255),
    network_config_id varchar(36),
    primary key (id)
) engine=InnoDB;

create table modbus_network_config (
   id varchar(36) not null,
    deviceAddress integer,
    floatByteOrder varchar(255),
    longByteOrder varchar(255),
    pingAddress varchar(255),
    pingAddressDataType varchar(255),
    pingAddressRegType varchar(255),
    rxProcessMode varchar(255),
    primary key (id)
) engine=InnoDB;

create table network_config (
   id varchar(36) not null,
    ipAddress varchar(255),
    macAddress varchar(255),
    networkProtocol varchar(255),
    pollEnabled bit,
    pollFrequency bigint,
    port integer,
    responseTimeout bigint,
    retryCount integer,
    alarm_class_id varchar(36),
    bacnet_network_config_id varchar(36),
    modbus_network_config_id varchar(36),
    snmp_network_config_id varchar(36),
    primary key (id)
) engine=InnoDB;

create table point (
   id varchar(36) not null,
    createdBy varchar(255),
    createdDateTime bigint not null,
    lastUpdatedBy varchar(255),
    updatedDateTime bigint not null,
    version integer not null,
    alarmDeadband double precision,
    alarmEnabled bit,
    alarmHighEnabled bit,
    alarmHighLimit varchar(255),
    alarmInstructions varchar(255),
    alarmLowEnabled bit,
    alarmLowLimit varchar(255),
    alarmMessage varchar(255),
    alarmNormalMessage varchar(255),
    alarmTimeDelay bigint,
    alarmValues varchar(255),
    beginningBit integer,
    bitNumber integer,
    confidence varchar(255),
    dataAddressValue varchar(255),
    derivedFormula varchar(255),
    electricalProperty varchar(255),
    enabled bit,
    enumValues varchar(255),
    gddId varchar(255),
    historyChangeTolerance varchar(255),
    historyEnabled bit,
    historyForceInterval bigint,
    historyRecordCapacity integer,
    modbusDataType varchar(255),
    name varchar(255) not null,
    normalRangeMax varchar(255),
    normalRangeMin varchar(255),
    numberOfBits integer,
    objectInstanceNumber integer,
    objectType varchar(255),
    outOfNormalLimit bigint,
    pointPrecision integer,
    propagateErrors bit,
    propertyId varchar(255),
    snmpDataType varchar(255),
    snmpOid varchar(255),
    type varchar(255),
    units varchar(255),
    unlimitedRecordCapacity bit,
    valueConversion varchar(255),
    valueOffset double precision,
    valueScale double precision,
    valueSource varchar(255),
    warningDeadband double precision,
    warningEnabled bit,
    warningHighEnabled bit,
    warningHighLimit varchar(255),
    warningInstructions varchar(255),
    warningLowEnabled bit,
    warningLowLimit varchar(255),
    warningMessage varchar(255),
    warningNormalMessage varchar(255),
    warningTimeDelay bigint,
    warningValues varchar(255),
    writable bit,
    alarm_class_id varchar(36),
    collection_id varchar(36) not null,
    warning_class_id varchar(36),
    primary key (id)
) engine=InnoDB;

create table rack (
   id varchar(36) not null,
    createdBy varchar(255),
    createdDateTime bigint not null,
    lastUpdatedBy varchar(255),
    updatedDateTime bigint not null,
    version integer not null,
    assetTag varchar(255),
    depth double precision not null,
    description varchar(255),
    height double precision not null,
    installDate bigint not null,
    locationDetail varchar(255),
    make varchar(255),
    model varchar(255),
    name varchar(255),
    notes varchar(255),
    serialNumber varchar(255),
    totalKwCapacity double precision not null,
    weight double precision not null,
    weightCapacity double precision not null,
    width double precision not null,
    collection_id varchar(36),
    contact_id varchar(36),
    location_id varchar(36),
    owner_id varchar(36),
    primary key (id)
) engine=InnoDB;

create table rack_custom_field (
   id varchar(36) not null,
    name varchar(255) not null,
    value varchar(2048),
    rack_id varchar(36),
    primary key (id)
) engine=InnoDB;

create table rack_feed (
   id varchar(36) not null,
    createdBy varchar(255),
    createdDateTime bigint not null,
    lastUpdatedBy varchar(255),
    updatedDateTime bigint not null,
    version integer not null,
    name varchar(255) not null,
    primary key (id)
) engine=InnoDB;

create table report (
   id varchar(36) not null,
    createdBy varchar(255),
    createdDateTime bigint not null,
    lastUpdatedBy varchar(255),
    updatedDateTime bigint not null,
    version integer not null,
    autoArchive bit not null,
    description varchar(255),
    landscape bit not null,
    locale varchar(255),
    paperSize varchar(255),
    title varchar(255),
    userGrouping varchar(255),
    primary key (id)
) engine=InnoDB;

create table report_schedule (
   id varchar(36) not null,
    dayOfMonth integer not null,
    dayOfWeek integer,
    emailRecipient varchar(255),
    fileFormat integer,
    saveFileLocation varchar(255),
    scheduleType integer,
    timeOfDay varchar(255),
    report_id varchar(36) not null,
    primary key (id)
) engine=InnoDB;

create table reportlet (
   id varchar(36) not null,
    createdBy varchar(255),
    createdDateTime bigint not null,
    lastUpdatedBy varchar(255),
    updatedDateTime bigint not null,
    version integer not null,
    chartType varchar(255),
    errorHigh double precision not null,
    errorLow double precision not null,
    fontColor varchar(255),
    fontFamily varchar(255),
    fontSize integer,
    fontStyle varchar(255),
    fontWeight varchar(255),
    groupBy varchar(255),
    isHorizontal bit not null,
    maxRange double precision not null,
    minRange double precision not null,
    sortByField varchar(255),
    sortByMethod varchar(255),
    title varchar(255),
    userData varchar(255),
    userGrouping varchar(255),
    warningHigh double precision not null,
    warningLow double precision not null,
    xAxisLabel varchar(255),
    yAxis1Label varchar(255),
    yAxis2Label varchar(255),
    primary key (id)
) engine=InnoDB;

create table reportlet_container (
   id varchar(36) not null,
    height integer not null,
    pageNumber integer not null,
    version integer not null,
    width integer not null,
    xLocation integer not null,
    yLocation integer not null,
    reportlet_id varchar(36),
    report_id varchar(36) not null,
    primary key (id)
) engine=InnoDB;

create table reportlet_data_def (
   id varchar(36) not null,
    axis varchar(255),
    category varchar(255),
    categorySelectorAlarm varchar(255),
    categorySelectorAlarmTimeFrame varchar(255),
    categorySelectorAsset varchar(255),
    categorySelectorAssetEnclosure varchar(255),
    categorySelectorCircuit varchar(255),
    categorySelectorDevice varchar(255),
    categorySelectorGroup varchar(255),
    categorySelectorLocation varchar(255),
    categorySelectorMaintenance varchar(255),
    categorySelectorPoint varchar(255),
    categorySelectorRack varchar(255),
    categorySelectorTenant varchar(255),
    reportlet_id varchar(36) not null,
    primary key (id)
) engine=InnoDB;

create table reportlet_data_def_catid (
   reportlet_data_def_id varchar(36) not null,
    categoryIds varchar(255)
) engine=InnoDB;

create table reportlet_data_def_entry (
   id varchar(36) not null,
    `function` varchar(255),
    isNotDisplayed bit not null,
    label varchar(255),
    name varchar(255),
    rollUp varchar(255),
    rollUpFunction varchar(255),
    timeframe varchar(255),
    userTimeFrameEnd bigint not null,
    userTimeFrameStart bigint not null,
    reportlet_data_def_id varchar(36) not null,
    pos integer,
    primary key (id)
) engine=InnoDB;

create table snmp_network_config (
   id varchar(36) not null,
    communityString varchar(255),
    forcePollOnTrap bit,
    mibFile varchar(255),
    pingOids varchar(255),
    transport varchar(255),
    trapsEnabled bit,
    v3AuthPassword varchar(255),
    v3AuthProtocol varchar(255),
    v3PrivacyPassword varchar(255),
    v3PrivacyProtocol varchar(255),
    v3UserName varchar(255),
    version varchar(255),
    trap_alarm_class_id varchar(36),
    primary key (id)
) engine=InnoDB;

create table tenant (
   id varchar(36) not null,
    createdBy varchar(255),
    createdDateTime bigint not null,
    lastUpdatedBy varchar(255),
    updatedDateTime bigint not null,
    version integer not null,
    addressLine1 varchar(255),
    addressLine2 varchar(255),
    addressLine3 varchar(255),
    name varchar(255),
    tenantId varchar(255),
    collection_id varchar(36),
    contact_id varchar(36),
    location_id varchar(36),
    primary key (id)
) engine=InnoDB;

create table tenant_custom_field (
   id varchar(36) not null,
    name varchar(255) not null,
    value varchar(2048),
    tenant_id varchar(36),
    primary key (id)
) engine=InnoDB;

create table view (
   id varchar(36) not null,
    createdBy varchar(255),
    createdDateTime bigint not null,
    lastUpdatedBy varchar(255),
    updatedDateTime bigint not null,
    version integer not null,
    defaultView bit,
    name varchar(255) not null,
    view_component_id varchar(36) not null,
    view_set_id varchar(36) not null,
    primary key (id)
) engine=InnoDB;

create table view_component (
   id varchar(36) not null,
    URL varchar(255),
    areaVertices varchar(255),
    bgOpacity double precision,
    bgStyle varchar(255),
    colorScale varchar(255),
    componentType varchar(255) not null,
    dataCategory varchar(255),
    dataCategoryId varchar(255),
    dataRangeMax double precision,
    dataRangeMin double precision,
    dataRangeTimeframe varchar(255),
    dataUserEntryLabel varchar(255),
    dataUserEntryName varchar(255),
    displayName varchar(255) not null,
    heatmapResolution double precision,
    height double precision,
    hyperlinkTarget varchar(255),
    hyperlinkUrl varchar(255),
    labelDisplayType varchar(255),
    labelHAlign varchar(255),
    labelHPadding double precision,
    labelText varchar(255),
    labelTextStyle varchar(255),
    labelVAlign varchar(255),
    labelVPadding double precision,
    scaleText bit,
    width double precision,
    x double precision,
    y double precision,
    group_id varchar(36),
    pos integer,
    primary key (id)
) engine=InnoDB;

create table view_legend (
   id varchar(36) not null,
    category varchar(255),
    colorScale varchar(255),
    dataRangeMax double precision,
    dataRangeMin double precision,
    entryName varchar(255),
    name varchar(255) not null,
    view_id varchar(36) not null,
    primary key (id)
) engine=InnoDB;

create table view_set (
   id varchar(36) not null,
    homeViewSet bit,
    primary key (id)
) engine=InnoDB;

alter table group_view_set
   add constraint UK_c9ur1os99x3jq8nik1ei0gtme unique (group_id);

alter table group_view_set
   add constraint UK_cdk7yoe7fjjloa9otcyq97dh3 unique (view_set_id);

alter table asset
   add constraint FK2ntmq7tcriijnu49cgq41me4u
   foreign key (contact_id)
   references contact (id);

alter table asset
   add constraint FK4r8int99424ocm0v4ur7xt20i
   foreign key (enclosure_id)
   references asset (id);

alter table asset
   add constraint FKeu01yxk7g31sprg4i0j7wgpij
   foreign key (rack_id)
   references rack (id);

alter table asset_custom_field
   add constraint FKf7xhvyhka6vcd4satefqq6dv6
   foreign key (asset_id)
   references asset (id);

alter table backup_job_details
   add constraint FKi0m0b8fxkux3sv78wduvhxj9
   foreign key (job_id)
   references job (id);

alter table backup_job_details
   add constraint FKiwkf68dk4ud3ib44fmyam5qbp
   foreign key (job_batch_id)
   references job_batch (id);

alter table circuit
   add constraint FKikjvaewxy0h4s6rc264lwbvau
   foreign key (collection_id)
   references collection (id);

alter table circuit
   add constraint FK3q3t2oddwiip1mjs1rth77jd6
   foreign key (device_id)
   references device (id);

alter table circuit
   add constraint FKih1vr4y15gr4yqyoh9neg9b1u
   foreign key (rack_id)
   references rack (id);

alter table circuit
   add constraint FKc5d7e90b27dxp66lo1fl5wlkw
   foreign key (rack_feed_id)
   references rack_feed (id);

alter table circuit
   add constraint FK8yunqosh23auqrh3syqt3nw45
   foreign key (tenant_id)
   references tenant (id);

alter table collection_input_point
   add constraint FKspd7qk8lspn172adik3pbinc8
   foreign key (point_id)
   references point (id);

alter table collection_input_point
   add constraint FKc5s9mx78avm55hp92sj00823i
   foreign key (collection_id)
   references collection (id);

alter table collection_tag
   add constraint FK778wcr1bn0j9dmgjpbotirqp3
   foreign key (point_id)
   references point (id);

alter table collection_tag
   add constraint FK5vaox09x32ypr5r0x75fmhxhj
   foreign key (collection_id)
   references collection (id);

alter table dashboard
   add constraint FK6m2sptcow573wpmo0559min8v
   foreign key (device_id)
   references device (id);

alter table dashboard
   add constraint FK13e6f54eu5ul8vxlcko2y36n7
   foreign key (group_id)
   references `group` (id);

alter table dashboard
   add constraint FK8svu7n4ogjrl09i6do072gmly
   foreign key (rack_id)
   references rack (id);

alter table dashboard
   add constraint FKrishb5og784w4d536nnogaly
   foreign key (tenant_id)
   references tenant (id);

alter table dashboard_item_container
   add constraint FKffl2ho6ouogq812yk91lp0rae
   foreign key (reportlet_id)
   references reportlet (id);

alter table dashboard_item_container
   add constraint FKluwf7fjklu6t5tj1bsbmsaxh1
   foreign key (dashboard_id)
   references dashboard (id);

alter table device
   add constraint FKcsuakccglbqq5i55efwhxs4bh
   foreign key (collection_id)
   references collection (id);

alter table device
   add constraint FKlhul5qwrh2x8tiqscxw58jmn4
   foreign key (contact_id)
   references contact (id);

alter table device
   add constraint FK83a4ivg9at426e2eyw7twnxtf
   foreign key (device_template_id)
   references device_template (id);

alter table device
   add constraint FKpi1ebkqu0bc3f3yh500kyf1m8
   foreign key (location_id)
   references location (id);

alter table device
   add constraint FKpxw157axp6wafcg6joupg4n24
   foreign key (network_config_id)
   references network_config (id);

alter table `group`
   add constraint FKk1wpuod5yqd54h1hdk55yqkpl
   foreign key (collection_id)
   references collection (id);

alter table `group`
   add constraint FKaede3r61i3vwdsrproadepchd
   foreign key (contact_id)
   references contact (id);

alter table `group`
   add constraint FKm1fe19um2xaxuttxuejcx94x4
   foreign key (location_id)
   references location (id);

alter table `group`
   add constraint FKlkfm32vyx17rwu0yccto9rt82
   foreign key (parent_group_id)
   references `group` (id);

alter table `group`
   add constraint FKbkek6uj7lm5p4svx5qfq6mwhp
   foreign key (root_group_id)
   references `group` (id);

alter table group_device
   add constraint FKmcso0kx11rs837dldurvpeckg
   foreign key (device_id)
   references device (id);

alter table group_device
   add constraint FK2jbh7dbqj7pb0ecen9w69b9iy
   foreign key (group_id)
   references `group` (id);

alter table group_rack
   add constraint FK4tnahq4nvwotiocska8i8kcir
   foreign key (rack_id)
   references rack (id);

alter table group_rack
   add constraint FKhefmj9cubewcyp2923568ks6c
   foreign key (group_id)
   references `group` (id);

alter table group_tenant
   add constraint FKoqiyphhsad6wct8fnkeix6p98
   foreign key (tenant_id)
   references tenant (id);

alter table group_tenant
   add constraint FK4gb4akd2lfd5visus2gfuexq2
   foreign key (group_id)
   references `group` (id);

alter table group_view_set
   add constraint FKos84atvm2u8tc6comujq5k5ac
   foreign key (group_id)
   references `group` (id);

alter table group_view_set
   add constraint FKp12g1l1mmkc8qj52d2bkq0yq9
   foreign key (view_set_id)
   references view_set (id);

alter table job
   add constraint FK6uccix421qdufyb90u79dlbls
   foreign key (job_batch_id)
   references job_batch (id);

alter table modbus_device_poll_config
   add constraint FK8tyqum42cip65ig32dv5f8847
   foreign key (network_config_id)
   references network_config (id);

alter table network_config
   add constraint FKc2jpnbmn60akgrt2yufpa9ey1
   foreign key (alarm_class_id)
   references AlarmClassEntity (id);

alter table network_config
   add constraint FKnn3c39l1x2t8q6gmhuokohyo9
   foreign key (bacnet_network_config_id)
   references bacnet_network_config (id);

alter table network_config
   add constraint FKef5is1vvnxw6whdoncg8k7jig
   foreign key (modbus_network_config_id)
   references modbus_network_config (id);

alter table network_config
   add constraint FKr9uy1fryao5jufa8jb4n2s9vr
   foreign key (snmp_network_config_id)
   references snmp_network_config (id);

alter table point
   add constraint FKrg94x5qeho0cfp21wr2jpu20h
   foreign key (alarm_class_id)
   references AlarmClassEntity (id);

alter table point
   add constraint FK3wj64umumg6oixpdqdn1uw9xi
   foreign key (collection_id)
   references collection (id);

alter table point
   add constraint FKg053hugdoshl0wgn0uy9aeoaq
   foreign key (warning_class_id)
   references AlarmClassEntity (id);

alter table rack
   add constraint FKtkef81c1cpw4rlt7ghbpkgdyy
   foreign key (collection_id)
   references collection (id);

alter table rack
   add constraint FKao9ff5e1t5y0lena093dxfxxi
   foreign key (contact_id)
   references contact (id);

alter table rack
   add constraint FKc50ek4q1h9j3u9ueynbv288vm
   foreign key (location_id)
   references location (id);

alter table rack
   add constraint FKlbdrkgmdrlb2e25y1fpnsh3ss
   foreign key (owner_id)
   references contact (id);

alter table rack_custom_field
   add constraint FKolvau2pdc9kukmcbkulcdn6oq
   foreign key (rack_id)
   references rack (id);

alter table report_schedule
   add constraint FKhqsybo8h2i1k3kjmnk1n5fnob
   foreign key (report_id)
   references report (id);

alter table reportlet_container
   add constraint FKmshcedili0ielbawkldy0g0k0
   foreign key (reportlet_id)
   references reportlet (id);

alter table reportlet_container
   add constraint FK85cbqs9qehh459axvs8dygux1
   foreign key (report_id)
   references report (id);

alter table reportlet_data_def
   add constraint FKn3foswktrvt1f5g0ioxwkg9fq
   foreign key (reportlet_id)
   references reportlet (id);

alter table reportlet_data_def_catid
   add constraint FK3qcpy0fatuhktq0sf5bejbyqm
   foreign key (reportlet_data_def_id)
   references reportlet_data_def (id);

alter table reportlet_data_def_entry
   add constraint FKjgabveewyhsphfprw468yiscb
   foreign key (reportlet_data_def_id)
   references reportlet_data_def (id);

alter table snmp_network_config
   add constraint FK15dgrm33kxg6dvojlq974x9mj
   foreign key (trap_alarm_class_id)
   references AlarmClassEntity (id);

alter table tenant
   add constraint FKr33lnilf49bq8dgj3h7n8g87s
   foreign key (collection_id)
   references collection (id);

alter table tenant
   add constraint FKlmolkdal60nkvamtonjx6fv5s
   foreign key (contact_id)
   references contact (id);

alter table tenant
   add constraint FKpxg34y99p56h688g42fpymlt0
   foreign key (location_id)
   references location (id);

alter table tenant_custom_field
   add constraint FKn9up1lgk1cc7quljv2k7jj7x4
   foreign key (tenant_id)
   references tenant (id);

alter table view
   add constraint FK2ep44dkjj57ksvdtabqpxm76l
   foreign key (view_component_id)
   references view_component (id);

alter table view
   add constraint FKnl5b71hyg5pwo3642wq7mqbqa
   foreign key (view_set_id)
   references view_set (id);

alter table view_component
   add constraint FKleu859br2kxhfqpv5dwk6wmsu
   foreign key (group_id)
   references view_component (id);

alter table view_legend
   add constraint FK8ajek3cbcjmrk8a7w28ivha
   foreign key (view_id)
   references view (id);

create table schema_version (
    version varchar(32) not null
) engine=InnoDB;

insert into AlarmClassEntity (id, name, createdBy, createdDateTime, lastUpdatedBy, updatedDateTime, version)
values ('defaultAlarmClass', 'Default Alarm Class', 'system', 0, 'system', 0, 0),
       ('Info Alarm Class', 'Info Alarm Class', 'system', 0, 'system', 0, 0);

insert into configuration (id, systemName, isAdminPasswordSet, isSchedulerEnabled, schedulerThreadCount,
                           schedulerShutdownTimeout, isJobManagerEnabled, jobManagerThreadCount,
                           jobManagerShutdownTimeout, unitConversion)
values (1, 'evo', 0, 1, 2, 30, 1, 2, 30, 'NONE');
